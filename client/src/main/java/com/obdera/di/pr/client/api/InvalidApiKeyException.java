package com.obdera.di.pr.client.api;

import java.io.IOException;

/**
 * Thrown when the server rejects the api key (HTTP 401).
 */
public class InvalidApiKeyException extends IOException {

    /**
     * @param cause the exception the connection raised for the response
     */
    public InvalidApiKeyException(Throwable cause) {
        super(cause);
    }
}
