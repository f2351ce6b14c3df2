package com.obdera.di.pr.client.impl;

import com.obdera.pr.server.api.domainrank.DomainRanksRequest;
import com.obdera.pr.server.api.domainrank.DomainRanksResponse;
import com.obdera.pr.server.api.domainrank.GenerationSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import galsano.hidden.com.obdera.di.common.format.DomainAndFullUrlHasher;

/**
 * Loopback rank server for tests. It answers as the real server does from the ranks a test puts in,
 * checks the api key and the version, and records each request it receives.
 */
class RankServerFixture implements AutoCloseable {
    static final DomainAndFullUrlHasher HASHER = new DomainAndFullUrlHasher(12, 4);
    static final String API_KEY = "test-key";

    /** Page id (normalized url) to page rank. */
    final Map<String, Integer> pageRanks = new HashMap<>();
    /** Reversed domain to domain rank. */
    final Map<String, Byte> domainRanks = new HashMap<>();
    /** Request uris and bodies, in arrival order. */
    final List<String> uris = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> bodies = Collections.synchronizedList(new ArrayList<>());
    /** Domain ids of the last domain-rank find, decoded. */
    volatile List<String> domainIds;
    /** Version sent in settings, and the one find accepts; used for both page and domain ranks. */
    volatile int settingsVersion = 1;
    volatile int acceptedVersion = 1;
    /** When not 0, every request with a valid key gets this status. */
    volatile int forcedStatus;

    private final HttpServer server;

    RankServerFixture() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                respond(exchange, 500, new byte[0]);
            }
        });
        server.start();
    }

    String address() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        uris.add(exchange.getRequestURI().toString());
        bodies.add(body);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (!API_KEY.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
            respond(exchange, 401, new byte[0]);
        } else if (forcedStatus != 0) {
            respond(exchange, forcedStatus, new byte[0]);
        } else if (path.endsWith("/settings")) {
            respond(exchange, 200, path.startsWith("/pr/") ? pageRankSettings() : domainRankSettings());
        } else if (!query.endsWith("=" + acceptedVersion)) {
            respond(exchange, 400, "versionMismatch".getBytes(StandardCharsets.UTF_8));
        } else {
            respond(exchange, 200, path.startsWith("/pr/") ? findPageRanks(body) : findDomainRanks(body));
        }
    }

    private byte[] pageRankSettings() {
        return ("version=" + settingsVersion + "\ntotalHashLength=12\ndomainPartBytes=4\n").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] domainRankSettings() throws IOException {
        GenerationSettings settings = new GenerationSettings();
        settings.setGenerationId(settingsVersion);
        settings.setPublicSuffixList("// excerpt\ncom\norg\nuk\nco.uk\n".getBytes(StandardCharsets.UTF_8));
        return gzipSerialize(settings);
    }

    private byte[] findPageRanks(byte[] hashes) {
        ByteBuffer result = ByteBuffer.allocate(hashes.length / HASHER.hashSize() * 2);
        for (int i = 0; i < hashes.length; i += HASHER.hashSize()) {
            byte[] hash = Arrays.copyOfRange(hashes, i, i + HASHER.hashSize());
            int rank = pageRanks.entrySet().stream()
                    .filter(entry -> Arrays.equals(HASHER.hash(entry.getKey()), hash))
                    .mapToInt(Map.Entry::getValue)
                    .findFirst().orElse(0);
            result.putShort((short) rank);
        }
        return result.array();
    }

    private byte[] findDomainRanks(byte[] body) throws IOException {
        DomainRanksRequest request;
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(body)))) {
            request = (DomainRanksRequest) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        List<String> ids = new ArrayList<>();
        byte[] ranks = new byte[request.getDomainIds().length];
        for (int i = 0; i < ranks.length; i++) {
            ids.add(new String(request.getDomainIds()[i], StandardCharsets.UTF_8));
            ranks[i] = domainRanks.getOrDefault(ids.get(i), (byte) 0);
        }
        domainIds = ids;
        DomainRanksResponse response = new DomainRanksResponse();
        response.setRanks(ranks);
        return gzipSerialize(response);
    }

    private static byte[] gzipSerialize(Object object) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(result))) {
            out.writeObject(object);
        }
        return result.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            result.write(buffer, 0, n);
        }
        return result.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
