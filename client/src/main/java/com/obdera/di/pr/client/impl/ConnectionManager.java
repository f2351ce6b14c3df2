/*
 * Opens a new uncached POST connection for each endpoint, resolved relative to the server address.
 * Each connection gets the configured timeouts, and an X-Api-Key header only when a key was given.
 */
package com.obdera.di.pr.client.impl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class ConnectionManager {
    private static final String API_KEY_HEADER = "X-Api-Key";

    private final URL serverAddress;
    private final String apiKey;
    private final int connectTimeout;
    private final int readTimeout;

    ConnectionManager(URL serverAddress, String apiKey, int connectTimeout, int readTimeout) {
        this.serverAddress = serverAddress;
        this.apiKey = apiKey;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public HttpURLConnection getConnection(String endPoint) throws IOException {
        // Standard URL resolution applies: a base path ending in 'api/' plus 'pr/find' gives
        // '.../api/pr/find', while a base ending in 'api' with no slash gives '.../pr/find',
        // replacing the last segment.
        HttpURLConnection result = (HttpURLConnection) new URL(serverAddress, endPoint).openConnection();
        result.setUseCaches(false);
        result.setRequestMethod("POST");
        result.setConnectTimeout(connectTimeout);
        result.setReadTimeout(readTimeout);
        if (apiKey != null) {
            result.setRequestProperty(API_KEY_HEADER, apiKey);
        }
        return result;
    }
}
