/*
 * Holds the URLs whose domain ranks are requested; a null list is rejected, and the list's order
 * sets the order of the ranks returned.
 */
package com.obdera.di.pr.client.api;

import java.util.List;
import java.util.Objects;

public final class DomainRanksRequest {
    private final List<InternationalizedUrl> urls;

    public DomainRanksRequest(List<InternationalizedUrl> urls) {
        this.urls = Objects.requireNonNull(urls);
    }

    public List<InternationalizedUrl> getUrls() {
        return urls;
    }

    @Override
    public String toString() {
        return "DomainRanksRequest{" +
                "urls=" + urls +
                '}';
    }
}
