package com.obdera.di.pr.client.api;

/**
 * One rank value: a page rank read as a signed 16-bit value, or a domain rank byte widened to int.
 */
public final class Rank {
    private final int value;

    public Rank(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Rank{" +
                "value=" + value +
                '}';
    }
}
