package com.obdera.di.pr.client.api;

import java.io.IOException;

/**
 * Thrown when the server answers that too many requests were made (HTTP 429).
 */
public class RateLimitExceededException extends IOException {

    /**
     * @param cause the exception the connection raised for the response
     */
    public RateLimitExceededException(Throwable cause) {
        super(cause);
    }
}
