package com.obdera.di.pr.client.impl;

import com.obdera.di.pr.client.api.DomainRanksRequest;
import com.obdera.di.pr.client.api.GalsaNo;
import com.obdera.di.pr.client.api.InternationalizedUrl;
import com.obdera.di.pr.client.api.InvalidApiKeyException;
import com.obdera.di.pr.client.api.InvalidUrlException;
import com.obdera.di.pr.client.api.Rank;
import com.obdera.di.pr.client.api.RanksRequest;
import com.obdera.di.pr.client.api.RateLimitExceededException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class GalsaNoImplTest {
    private RankServerFixture server;
    private GalsaNo client;

    @Before
    public void setUp() throws IOException {
        server = new RankServerFixture();
        client = new GalsaNoImpl(server.address(), RankServerFixture.API_KEY);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void findsPageRanksInRequestOrder() throws Exception {
        server.pageRanks.put("com.example/a", 300);
        server.pageRanks.put("com.example/b?x=1", 7);

        List<Integer> ranks = values(client.findRanks(pageRequest("https://www.example.com/b?x=1#top", "http://example.com/a", "http://unknown.org")).getRanks());

        assertEquals(Arrays.asList(7, 300, 0), ranks);
        assertEquals(Arrays.asList("/pr/settings", "/pr/find?version=1"), server.uris);
        ByteArrayOutputStream hashes = new ByteArrayOutputStream();
        for (String pageId : Arrays.asList("com.example/b?x=1", "com.example/a", "org.unknown/")) {
            hashes.write(RankServerFixture.HASHER.hash(pageId));
        }
        assertArrayEquals(hashes.toByteArray(), server.bodies.get(1));
    }

    @Test
    public void findsDomainRanksWithOneIdPerDomain() throws Exception {
        server.domainRanks.put("uk.co.example", (byte) 42);
        server.domainRanks.put("com.other", (byte) 9);

        List<Integer> ranks = values(client.findRanks(domainRequest("http://www.example.co.uk/a", "https://other.com/", "http://shop.example.co.uk:8080/b")).getRanks());

        assertEquals(Arrays.asList(42, 9, 42), ranks);
        assertEquals(Arrays.asList("/dr/1/settings", "/dr/1/find?generation=1"), server.uris);
        assertEquals(Arrays.asList("com.other", "uk.co.example"), server.domainIds.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void checksPageRankValidityWithoutNetwork() throws IOException {
        assertTrue(client.isValidForPageRank(url("https://example.com/a b")));
        assertFalse(client.isValidForPageRank(url("")));
        assertFalse(client.isValidForPageRank(url("example.com/a")));
        assertFalse(client.isValidForPageRank(url("ftp://example.com/")));
        assertTrue(server.uris.isEmpty());
    }

    @Test
    public void checksDomainRankValidityWithServerSuffixList() throws IOException {
        assertTrue(client.isValidForDomainRank(url("http://www.example.co.uk/")));
        assertFalse(client.isValidForDomainRank(url("http://co.uk/")));
        assertFalse(client.isValidForDomainRank(url("http://127.0.0.1:8080/")));
        assertFalse(client.isValidForDomainRank(url("not a url")));
    }

    @Test
    public void invalidUrlFailsTheBatchBeforeAnyRequest() {
        InvalidUrlException e = assertThrows(InvalidUrlException.class, () -> client.findRanks(pageRequest("http://example.com/", "example.com")));
        assertEquals("example.com", e.getUrl());
        assertTrue(server.uris.isEmpty());
    }

    @Test
    public void errorStatusesBecomeTypedExceptions() throws IOException {
        GalsaNo wrongKey = new GalsaNoImpl(server.address(), "other-key");
        assertThrows(InvalidApiKeyException.class, () -> wrongKey.findRanks(pageRequest("http://example.com/")));

        server.forcedStatus = 429;
        assertThrows(RateLimitExceededException.class, () -> client.findRanks(domainRequest("http://example.com/")));
    }

    @Test
    public void versionMismatchRefetchesSettingsAndRetriesOnce() throws Exception {
        client.findRanks(pageRequest("http://example.com/"));
        client.findRanks(domainRequest("http://example.com/"));
        server.uris.clear();
        server.settingsVersion = 2;
        server.acceptedVersion = 2;

        client.findRanks(pageRequest("http://example.com/"));
        client.findRanks(domainRequest("http://example.com/"));

        assertEquals(Arrays.asList("/pr/find?version=1", "/pr/settings", "/pr/find?version=2",
                "/dr/1/find?generation=1", "/dr/1/settings", "/dr/1/find?generation=2"), server.uris);
        server.acceptedVersion = 3;
        assertThrows(IOException.class, () -> client.findRanks(pageRequest("http://example.com/")));
    }

    private static InternationalizedUrl url(String url) {
        return new InternationalizedUrl(url, StandardCharsets.UTF_8);
    }

    private static RanksRequest pageRequest(String... urls) {
        return new RanksRequest(Arrays.stream(urls).map(GalsaNoImplTest::url).collect(Collectors.toList()));
    }

    private static DomainRanksRequest domainRequest(String... urls) {
        return new DomainRanksRequest(Arrays.stream(urls).map(GalsaNoImplTest::url).collect(Collectors.toList()));
    }

    private static List<Integer> values(List<Rank> ranks) {
        return ranks.stream().map(Rank::getValue).collect(Collectors.toList());
    }
}
