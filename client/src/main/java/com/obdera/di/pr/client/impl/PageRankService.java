/*
 * Implements the page rank wire format. The settings endpoint returns Java properties text with
 * version, totalHashLength and domainPartBytes. The find endpoint takes the raw concatenation of
 * fixed-size hashes and answers with one 16-bit big-endian value per hash, read in order. An
 * IOException on either stream is handed to ResponseErrorHandler with the connection.
 */
package com.obdera.di.pr.client.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

class PageRankService {
    private static final String SETTINGS_ENDPOINT = "pr/settings";
    private static final String SEARCH_ENDPOINT = "pr/find";

    private static final String VERSION_PARAMETER_NAME = "version";

    private static final String TOTAL_HASH_LENGTH_PARAMETER_NAME = "totalHashLength";
    private static final String DOMAIN_PART_BYTES_PARAMETER_NAME = "domainPartBytes";

    private final ConnectionManager connectionManager;

    PageRankService(ConnectionManager connectionManager) {
        this.connectionManager = Objects.requireNonNull(connectionManager);
    }

    public PageRankSettings retrieveSettings() throws IOException {
        HttpURLConnection connection = connectionManager.getConnection(SETTINGS_ENDPOINT);
        connection.connect();

        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            ResponseErrorHandler.handle(e, connection);
        }

        // A missing key makes Integer.parseInt throw NumberFormatException.
        return new PageRankSettings(Integer.parseInt(properties.getProperty(VERSION_PARAMETER_NAME)),
                Integer.parseInt(properties.getProperty(TOTAL_HASH_LENGTH_PARAMETER_NAME)),
                Integer.parseInt(properties.getProperty(DOMAIN_PART_BYTES_PARAMETER_NAME)));
    }

    public int[] retrieveRanks(List<byte[]> hashes, int hashSize, int version) throws IOException {
        HttpURLConnection connection = connectionManager.getConnection(getSearchEndpoint(version));
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // The declared length must match what is written, so every hash must be exactly hashSize
        // bytes; for example, 3 hashes of 12 bytes give 36. The long cast keeps the product from
        // overflowing int.
        connection.setFixedLengthStreamingMode((long) hashes.size() * hashSize);
        connection.connect();

        // The body must be fully written and closed before getInputStream returns the response.
        writeHashes(connection, hashes);

        int[] result = new int[hashes.size()];
        readIntRanks(connection, result);
        return result;
    }

    private void writeHashes(HttpURLConnection connection, List<byte[]> hashes) throws IOException {
        try (OutputStream out = connection.getOutputStream()) {
            for (byte[] hash : hashes) {
                out.write(hash);
            }
            out.flush();
        } catch (IOException e) {
            ResponseErrorHandler.handle(e, connection);
        }
    }

    private void readIntRanks(HttpURLConnection connection, int[] target) throws IOException {
        try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
            for (int i = 0; i < target.length; i++) {
                // readShort reads two bytes as a signed big-endian value, widened to int; bytes
                // 0x01 0x2C give 300.
                target[i] = in.readShort();
            }
        } catch (IOException e) {
            ResponseErrorHandler.handle(e, connection);
        }
    }

    /**
     * For version 4 this gives 'pr/find?version=4'.
     */
    private String getSearchEndpoint(int version) {
        return SEARCH_ENDPOINT + "?" + VERSION_PARAMETER_NAME + "=" + version;
    }
}
