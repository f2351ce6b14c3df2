/*
 * Public client entry point: it wires one shared ConnectionManager into a page rank pipeline and a
 * domain rank pipeline, and forwards each interface call to the matching delegate. Construction
 * reads the domain rank protocol version from an app.properties resource beside this class and
 * parses the server address. Construction makes no network call.
 */
package com.obdera.di.pr.client.impl;

import com.obdera.di.pr.client.api.DomainRanksRequest;
import com.obdera.di.pr.client.api.DomainRanksResponse;
import com.obdera.di.pr.client.api.InternationalizedUrl;
import com.obdera.di.pr.client.api.InvalidUrlException;
import com.obdera.di.pr.client.api.GalsaNo;
import com.obdera.di.pr.client.api.RanksRequest;
import com.obdera.di.pr.client.api.RanksResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class GalsaNoImpl implements GalsaNo {
    /**
     * Timeouts are in milliseconds, as HttpURLConnection expects: 10 seconds to connect and 20
     * seconds per read.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10_000;
    private static final int DEFAULT_READ_TIMEOUT = 20_000;

    private static final String DOMAIN_RANK_PROTOCOL_VERSION_PROPERTY = "domainRank.protocol.version";

    private final PageRankDelegate pageRankDelegate;
    private final DomainRankDelegate domainRankDelegate;

    public GalsaNoImpl(String serverAddress) {
        // A null API key means no X-Api-Key header is sent.
        this(serverAddress, null);
    }

    public GalsaNoImpl(String serverAddress, String apiKey) {
        this(serverAddress, apiKey, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public GalsaNoImpl(String serverAddress, String apiKey, int connectTimeout, int readTimeout) {
        Properties appProperties = readAppProperties();
        ConnectionManager connectionManager = new ConnectionManager(getURL(serverAddress), apiKey, connectTimeout, readTimeout);
        pageRankDelegate = new PageRankDelegate(new PageRankService(connectionManager));
        // If the property is absent, DomainRankService rejects the null version and construction
        // fails.
        domainRankDelegate = new DomainRankDelegate(new DomainRankService(connectionManager, appProperties.getProperty(DOMAIN_RANK_PROTOCOL_VERSION_PROPERTY)));
    }

    private Properties readAppProperties() {
        // The resource name is relative, so it is looked up in this class's package; an
        // IOException is rethrown unchecked because the constructors declare no checked
        // exceptions.
        try (Reader in = new InputStreamReader(getClass().getResourceAsStream("app.properties"), StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            throw new RuntimeException("Failed to load app.properties", e);
        }
    }


    /**
     * A malformed address surfaces from the constructor as an IllegalArgumentException.
     */
    private URL getURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public RanksResponse findRanks(RanksRequest request) throws IOException, InvalidUrlException {
        return pageRankDelegate.findRanks(request);
    }

    @Override
    public boolean isValidForPageRank(InternationalizedUrl url) throws IOException {
        return pageRankDelegate.isValid(url);
    }

    @Override
    public DomainRanksResponse findRanks(DomainRanksRequest request) throws IOException, InvalidUrlException {
        return domainRankDelegate.findRanks(request);
    }

    @Override
    public boolean isValidForDomainRank(InternationalizedUrl url) throws IOException {
        return domainRankDelegate.isValid(url);
    }
}
