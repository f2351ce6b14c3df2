/*
 * Turns an IOException from a failed HTTP call into a more specific exception, based on the
 * response status and the error body. handle first reads the whole error body through
 * getErrorMessage and then checks the status. It maps 401, 429 (Too Many Requests), and 400 with a
 * matching body to dedicated exceptions, and rethrows the original otherwise, so it never returns
 * normally.
 */
package com.obdera.di.pr.client.impl;

import com.obdera.di.pr.client.api.InvalidApiKeyException;
import com.obdera.di.pr.client.api.RateLimitExceededException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

class ResponseErrorHandler {
    private static final String VERSION_MISMATCH_MESSAGE = "versionMismatch";

    public static void handle(IOException e, HttpURLConnection connection) throws IOException {
        String errorMessage = getErrorMessage(connection);
        int responseCode = connection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new InvalidApiKeyException(e);
        } else if (responseCode == 429) {
            throw new RateLimitExceededException(e);
        } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST && VERSION_MISMATCH_MESSAGE.equals(errorMessage)) {
            throw new VersionMismatchException(e);
        } else {
            throw e;
        }
    }

    private static String getErrorMessage(HttpURLConnection connection) {
        InputStream errorStream = connection.getErrorStream();
        if (errorStream == null) {
            return null;
        }
        // The "\A" delimiter matches only at the start of input, so the single token is the whole
        // body. An empty body gives null, and closing the Scanner closes the error stream.
        try (Scanner s = new Scanner(errorStream, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : null;
        }
    }

    /**
     * Prevents external instantiation of this class.
     */
    private ResponseErrorHandler() {
    }
}
