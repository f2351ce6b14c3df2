/*
 * Pairs a domain rank generation id with the PLD extractor built from that generation's public
 * suffix list, so the two are always replaced together.
 */
package com.obdera.di.pr.client.impl;

import galsano.hidden.com.obdera.url.pld.PldExtractor;

class DomainRankSettings {
    private final int generation;
    private final PldExtractor pldExtractor;

    DomainRankSettings(int generation, PldExtractor pldExtractor) {
        this.generation = generation;
        this.pldExtractor = pldExtractor;
    }

    public int getGeneration() {
        return generation;
    }

    public PldExtractor getPldExtractor() {
        return pldExtractor;
    }
}
