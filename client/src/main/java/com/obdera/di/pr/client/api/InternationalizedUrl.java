package com.obdera.di.pr.client.api;

import java.nio.charset.Charset;
import java.util.Objects;

/**
 * A url as given by the caller, with the charset used to percent-encode its non-ASCII path and
 * query characters. Neither may be null.
 */
public final class InternationalizedUrl {
    private final String url;
    private final Charset charset;

    public InternationalizedUrl(String url, Charset charset) {
        this.url = Objects.requireNonNull(url);
        this.charset = Objects.requireNonNull(charset);
    }

    public String getUrl() {
        return url;
    }

    public Charset getCharset() {
        return charset;
    }

    @Override
    public String toString() {
        return "InternationalizedUrl{" +
                "url=" + url +
                ", charset=" + charset +
                '}';
    }
}
