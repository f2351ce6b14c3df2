// Stand-in for the rank server, which is not part of this project: a small loopback HTTP server
// that answers the client's four endpoints from the data files beside it (page-ranks.txt,
// domain-ranks.txt, public_suffix_list.dat). Run it from the project root after `mvn -B verify`:
//   java -cp "client/target/*:galsano-hidden/target/*" stubs/RankServer.java 8080 [version] [apiKey]

import com.obdera.pr.server.api.domainrank.DomainRanksRequest;
import com.obdera.pr.server.api.domainrank.DomainRanksResponse;
import com.obdera.pr.server.api.domainrank.GenerationSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import galsano.hidden.com.obdera.di.common.format.DomainAndFullUrlHasher;
import galsano.hidden.com.obdera.di.common.format.UrlNormalizer;

public class RankServer {
    private static final Path DATA = Paths.get("stubs");
    private static final DomainAndFullUrlHasher HASHER = new DomainAndFullUrlHasher(12, 4);

    private final int version;
    private final String apiKey;
    private final byte[] publicSuffixList;
    /** Page hash to page rank; ByteBuffer compares by content. */
    private final Map<ByteBuffer, Short> pageRanks = new HashMap<>();
    /** Reversed domain to domain rank. */
    private final Map<String, Byte> domainRanks = new HashMap<>();

    RankServer(int version, String apiKey) throws IOException {
        this.version = version;
        this.apiKey = apiKey;
        this.publicSuffixList = Files.readAllBytes(DATA.resolve("public_suffix_list.dat"));
        for (String[] line : readPairs("page-ranks.txt")) {
            // Normalized and hashed the way the client does, so its hashes find these ranks.
            String pageId = UrlNormalizer.normalizeAndTransform(line[0], StandardCharsets.UTF_8.name());
            if (pageId == null) {
                throw new IOException("Cannot normalize " + line[0] + " of page-ranks.txt");
            }
            pageRanks.put(ByteBuffer.wrap(HASHER.hash(UrlNormalizer.normalizePageId(pageId))), Short.parseShort(line[1]));
        }
        for (String[] line : readPairs("domain-ranks.txt")) {
            domainRanks.put(UrlNormalizer.reverseDomain(line[0]), Byte.parseByte(line[1]));
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: RankServer <port> [version] [apiKey]");
            System.exit(2);
        }
        RankServer rankServer = new RankServer(args.length > 1 ? Integer.parseInt(args[1]) : 1, args.length > 2 ? args[2] : null);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                rankServer.handle(exchange);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                respond(exchange, 500, new byte[0]);
            }
        });
        server.start();
        System.out.println("Rank server stand-in on " + server.getAddress() + ", version " + rankServer.version
                + (rankServer.apiKey == null ? "" : ", api key required"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (apiKey != null && !apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
            respond(exchange, 401, new byte[0]);
        } else if (path.equals("/pr/settings")) {
            respond(exchange, 200, ("version=" + version + "\ntotalHashLength=" + HASHER.hashSize() + "\ndomainPartBytes=4\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/dr/[^/]+/settings")) {
            GenerationSettings settings = new GenerationSettings();
            settings.setGenerationId(version);
            settings.setPublicSuffixList(publicSuffixList);
            respond(exchange, 200, gzipSerialize(settings));
        } else if (path.equals("/pr/find") || path.matches("/dr/[^/]+/find")) {
            boolean page = path.startsWith("/pr/");
            if (!(page ? "version=" : "generation=").concat(String.valueOf(version)).equals(query)) {
                respond(exchange, 400, "versionMismatch".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 200, page ? findPageRanks(body) : findDomainRanks(body));
            }
        } else {
            respond(exchange, 404, new byte[0]);
        }
    }

    /** One big-endian 16-bit rank per hash of the body, 0 for an unknown hash. */
    private byte[] findPageRanks(byte[] hashes) {
        ByteBuffer result = ByteBuffer.allocate(hashes.length / HASHER.hashSize() * 2);
        for (int i = 0; i + HASHER.hashSize() <= hashes.length; i += HASHER.hashSize()) {
            result.putShort(pageRanks.getOrDefault(ByteBuffer.wrap(Arrays.copyOfRange(hashes, i, i + HASHER.hashSize())), (short) 0));
        }
        return result.array();
    }

    /** One rank byte per domain id of the request, in its order, 0 for an unknown domain. */
    private byte[] findDomainRanks(byte[] body) throws IOException {
        DomainRanksRequest request;
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(body)))) {
            request = (DomainRanksRequest) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        byte[] ranks = new byte[request.getDomainIds().length];
        for (int i = 0; i < ranks.length; i++) {
            ranks[i] = domainRanks.getOrDefault(new String(request.getDomainIds()[i], StandardCharsets.UTF_8), (byte) 0);
        }
        DomainRanksResponse response = new DomainRanksResponse();
        response.setRanks(ranks);
        return gzipSerialize(response);
    }

    /** Lines of "<key> <rank>", blank lines skipped. */
    private static List<String[]> readPairs(String file) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                result.add(line.trim().split("\\s+"));
            }
        }
        return result;
    }

    private static byte[] gzipSerialize(Object object) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(result))) {
            out.writeObject(object);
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
