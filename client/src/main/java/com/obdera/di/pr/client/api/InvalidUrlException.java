package com.obdera.di.pr.client.api;

/**
 * Thrown when a url of a request cannot be normalized or gives no domain; the whole request fails.
 */
public class InvalidUrlException extends Exception {
    private final String url;

    /**
     * @param message what failed
     * @param url the raw url that failed
     */
    public InvalidUrlException(String message, String url) {
        super(message);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
