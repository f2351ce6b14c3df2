package com.obdera.di.pr.client.api;

import java.util.List;
import java.util.Objects;

/**
 * Holds the urls to get page ranks for. The list is stored as given, without a copy, and must not
 * be null.
 */
public final class RanksRequest {
    private final List<InternationalizedUrl> urls;

    public RanksRequest(List<InternationalizedUrl> urls) {
        this.urls = Objects.requireNonNull(urls);
    }

    public List<InternationalizedUrl> getUrls() {
        return urls;
    }

    @Override
    public String toString() {
        return "RanksRequest{" +
                "urls=" + urls +
                '}';
    }
}
