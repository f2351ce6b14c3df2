/*
 * Immutable values from the page rank settings endpoint. version goes into each find request's
 * query, while totalHashLength and domainPartBytes size the DomainAndFullUrlHasher.
 * PageRankDelegate keeps one instance until a version mismatch clears it.
 */
package com.obdera.di.pr.client.impl;

class PageRankSettings {
    private final int version;
    private final int totalHashLength;
    private final int domainPartBytes;

    public PageRankSettings(int version, int totalHashLength, int domainPartBytes) {
        this.version = version;
        this.totalHashLength = totalHashLength;
        this.domainPartBytes = domainPartBytes;
    }

    public int getVersion() {
        return version;
    }

    public int getTotalHashLength() {
        return totalHashLength;
    }

    public int getDomainPartBytes() {
        return domainPartBytes;
    }

    @Override
    public String toString() {
        return "Settings{" +
                "version=" + version +
                ", totalHashLength=" + totalHashLength +
                ", domainPartBytes=" + domainPartBytes +
                '}';
    }
}
