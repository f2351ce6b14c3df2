/*
 * Resolves page ranks by normalizing each URL, hashing it with a DomainAndFullUrlHasher sized by
 * server settings, and sending the hashes to PageRankService under the settings version. Settings
 * are loaded lazily into a volatile cache. A VersionMismatchException clears that cache, and the
 * request is retried once with fresh settings.
 */
package com.obdera.di.pr.client.impl;

import com.obdera.di.pr.client.api.InternationalizedUrl;
import com.obdera.di.pr.client.api.InvalidUrlException;
import com.obdera.di.pr.client.api.Rank;
import com.obdera.di.pr.client.api.RanksRequest;
import com.obdera.di.pr.client.api.RanksResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import galsano.hidden.com.obdera.di.common.format.DomainAndFullUrlHasher;
import galsano.hidden.com.obdera.di.common.format.UrlNormalizer;

class PageRankDelegate {
    private static final int MAX_ATTEMPTS = 2;

    private final PageRankService service;
    private volatile PageRankSettings settings;

    PageRankDelegate(PageRankService service) {
        this.service = Objects.requireNonNull(service);
    }

    public RanksResponse findRanks(RanksRequest request) throws IOException, InvalidUrlException {
        // Normalization does not depend on settings, so it runs once before the retry loop and
        // fails the request on the first invalid URL.
        List<String> normalizedUrls = normalize(request.getUrls());
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            try {
                List<Rank> ranks = retrieveRanks(normalizedUrls);
                return new RanksResponse(Collections.unmodifiableList(ranks));
            } catch (VersionMismatchException ignored) {
                settings = null;
            }
        }
        throw new IOException("Failed to retrieve page ranks after performing " + MAX_ATTEMPTS + " attempts");
    }

    public boolean isValid(InternationalizedUrl url) throws IOException {
        // Works only on the URL, with no settings or server call.
        return getNormalized(url) != null;
    }

    /**
     * Double-checked lazy load; if the fetch fails, the cache stays null and a later call retries.
     */
    private PageRankSettings getSettings() throws IOException {
        PageRankSettings result = settings;
        if (result == null) {
            synchronized (this) {
                if ((result = settings) == null) {
                    settings = result = service.retrieveSettings();
                }
            }
        }
        return result;
    }

    private List<String> normalize(List<InternationalizedUrl> urls) throws InvalidUrlException {
        List<String> result = new ArrayList<>(urls.size());
        for (InternationalizedUrl raw : urls) {
            String normalizedUrl = getNormalized(raw);
            if (normalizedUrl == null) {
                throw new InvalidUrlException("Failed to normalize url " + raw.getUrl() + " using charset " + raw.getCharset(), raw.getUrl());
            }
            result.add(normalizedUrl);
        }
        return result;
    }

    private String getNormalized(InternationalizedUrl raw) {
        // Two passes: a null from the first marks the URL unusable, and only a successful result
        // goes through normalizePageId.
        String normalizedUrl = UrlNormalizer.normalizeAndTransform(raw.getUrl(), raw.getCharset().name());
        if (normalizedUrl != null) {
            normalizedUrl = UrlNormalizer.normalizePageId(normalizedUrl);
        }

        return normalizedUrl;
    }

    private List<Rank> retrieveRanks(List<String> normalizedUrls) throws IOException {
        // Settings are read inside each attempt, so a retry after a cleared cache builds the
        // hasher from the new hash length and domain part size.
        PageRankSettings settings = getSettings();
        DomainAndFullUrlHasher hasher = new DomainAndFullUrlHasher(settings.getTotalHashLength(), settings.getDomainPartBytes());
        List<byte[]> ids = resolveIds(normalizedUrls, hasher);
        // hashSize sets the fixed body length per id; the returned array holds one rank per id, in
        // id order.
        int[] pageRanks = service.retrieveRanks(ids, hasher.hashSize(), settings.getVersion());
        return Arrays.stream(pageRanks)
                .mapToObj(Rank::new)
                .collect(Collectors.toList());
    }

    private List<byte[]> resolveIds(List<String> urls, DomainAndFullUrlHasher hasher) {
        return urls.stream()
                .map(hasher::hash)
                .collect(Collectors.toList());
    }
}
