/*
 * Resolves domain ranks in three steps: each URL is turned into a PLD with an extractor built from
 * server-supplied public suffix data, the ranks of the distinct PLDs are requested under the
 * settings' generation id, and the ranks are mapped back to the URLs. Settings are loaded lazily
 * into a volatile cache shared by all callers. A VersionMismatchException clears that cache, so
 * the next attempt rebuilds both the generation and the extractor.
 */
package com.obdera.di.pr.client.impl;

import com.obdera.di.pr.client.api.DomainRanksRequest;
import com.obdera.di.pr.client.api.DomainRanksResponse;
import com.obdera.di.pr.client.api.InternationalizedUrl;
import com.obdera.di.pr.client.api.InvalidUrlException;
import com.obdera.di.pr.client.api.Rank;
import com.obdera.pr.server.api.domainrank.GenerationSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import galsano.hidden.com.obdera.di.common.format.UrlNormalizer;
import galsano.hidden.com.obdera.di.domainrank.pldindex.DRPldExtractor;
import galsano.hidden.com.obdera.url.pld.PldExtractor;
import galsano.hidden.com.obdera.url.pld.PublicSuffixesDictionaryLoader;

class DomainRankDelegate {
    /**
     * Two attempts allow exactly one settings refresh after a version mismatch before the call
     * gives up with an IOException.
     */
    private static final int MAX_ATTEMPTS = 2;

    private final DomainRankService service;
    /**
     * Null until first use and again after a mismatch; volatile so a value published inside
     * getSettings is seen by other threads without locking.
     */
    private volatile DomainRankSettings settings;

    DomainRankDelegate(DomainRankService service) {
        this.service = Objects.requireNonNull(service);
    }

    public DomainRanksResponse findRanks(DomainRanksRequest request) throws IOException, InvalidUrlException {
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            // Settings are read and PLDs recomputed on each attempt, because a refreshed suffix
            // list may map the same URL to a different domain.
            DomainRankSettings settings = getSettings();
            List<String> domains = getPlds(settings.getPldExtractor(), request.getUrls());
            try {
                List<Rank> ranks = retrieveRanks(domains, settings.getGeneration());
                return new DomainRanksResponse(Collections.unmodifiableList(ranks));

            } catch (VersionMismatchException ignored) {
                this.settings = null;
            }
        }
        throw new IOException("Failed to retrieve page ranks after performing " + MAX_ATTEMPTS + " attempts");
    }

    public boolean isValid(InternationalizedUrl url) throws IOException {
        return getPld(getSettings().getPldExtractor(), url) != null;
    }

    /**
     * Double-checked lazy load: the unlocked read covers the common case, and the second read
     * under the lock stops concurrent callers from fetching twice. If the service call throws, the
     * field stays null and a later call retries.
     */
    private DomainRankSettings getSettings() throws IOException {
        DomainRankSettings result = settings;
        if (result == null) {
            synchronized (this) {
                if ((result = settings) == null) {
                    GenerationSettings generationSettings = service.retrieveSettings();
                    PldExtractor pldExtractor = createPldExtractor(generationSettings.getPublicSuffixList());
                    settings = result = new DomainRankSettings(generationSettings.getGenerationId(), pldExtractor);
                }
            }
        }
        return result;
    }

    private PldExtractor createPldExtractor(byte[] publicSuffixList) throws IOException {
        PublicSuffixesDictionaryLoader loader = new PublicSuffixesDictionaryLoader(new ByteArrayInputStream(publicSuffixList));
        return new DRPldExtractor(loader.load().getAllDomains());
    }

    private List<Rank> retrieveRanks(List<String> domains, int generation) throws IOException {
        // Duplicates are sent once. HashSet iteration fixes the request order, and the returned
        // bytes are matched back through this same list, so domains [a, b, a] send two ids and
        // yield [rank(a), rank(b), rank(a)].
        List<String> uniqueDomains = new ArrayList<>(new HashSet<>(domains));
        byte[][] domainIds = uniqueDomains.stream()
                .map(domain -> domain.getBytes(StandardCharsets.UTF_8))
                .toArray(byte[][]::new);

        com.obdera.pr.server.api.domainrank.DomainRanksRequest request =
                new com.obdera.pr.server.api.domainrank.DomainRanksRequest();
        request.setDomainIds(domainIds);

        byte[] ranks = service.retrieveRanks(request, generation).getRanks();
        Map<String, Rank> rankMap = arrangeCorresponding(uniqueDomains, ranks);
        return domains.stream()
                .map(rankMap::get)
                .collect(Collectors.toList());
    }

    /**
     * Expects one rank byte per requested domain, in request order; the assert checks the count
     * only when assertions are enabled.
     */
    private Map<String, Rank> arrangeCorresponding(List<String> domains, byte[] ranks) {
        assert domains.size() == ranks.length;

        Map<String, Rank> result = new HashMap<>();
        for (int i = 0; i < ranks.length; i++) {
            result.put(domains.get(i), new Rank(ranks[i]));
        }
        return result;
    }

    private List<String> getPlds(PldExtractor pldExtractor, List<InternationalizedUrl> urls) throws InvalidUrlException {
        List<String> plds = new ArrayList<>(urls.size());
        for (InternationalizedUrl raw : urls) {
            String domain = getPld(pldExtractor, raw);
            // The first URL without a PLD fails the whole request before any network call.
            if (domain == null) {
                throw new InvalidUrlException("Failed to extract domain from url " + raw.getUrl() + " using charset " + raw.getCharset(), raw.getUrl());
            }
            plds.add(UrlNormalizer.reverseDomain(domain));
        }
        return plds;
    }

    /**
     * Null when normalization fails, otherwise whatever the extractor gives for the normalized
     * URL's domain; callers treat null as invalid.
     */
    private String getPld(PldExtractor pldExtractor, InternationalizedUrl raw) {
        String normalized = UrlNormalizer.normalize(raw.getUrl(), raw.getCharset().name());
        return normalized == null ? null : pldExtractor.getPld(UrlNormalizer.getDomain(normalized));
    }
}
