package com.obdera.di.pr.client.api;

import java.util.List;
import java.util.Objects;

/**
 * Holds one page rank per requested url, in request order. The list is stored as given and must
 * not be null.
 */
public final class RanksResponse {
    private final List<Rank> ranks;

    public RanksResponse(List<Rank> ranks) {
        this.ranks = Objects.requireNonNull(ranks);
    }

    public List<Rank> getRanks() {
        return ranks;
    }

    @Override
    public String toString() {
        return "RanksResponse{" +
                "ranks=" + ranks +
                '}';
    }
}
