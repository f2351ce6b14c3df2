package com.obdera.di.pr.client.api;

import java.io.IOException;

/**
 * Client for page ranks and domain ranks. Both lookups answer by position: the i-th rank belongs
 * to the i-th url of the request. The isValid checks let callers drop bad urls first, instead of
 * the whole batch failing with InvalidUrlException.
 */
public interface GalsaNo {
    /**
     * Retrieves the list of page ranks for the urls of the request.
     *
     * @param request the request holding the urls to get ranks for
     * @return the list of page ranks in relative order with specified urls
     *
     * @throws IOException if IO error occurs
     * @throws InvalidUrlException if one or more urls in the list are invalid and can not be processed
     */
    RanksResponse findRanks(RanksRequest request) throws IOException, InvalidUrlException;

    /**
     * Retrieves the list of domain ranks for the urls of the request.
     *
     * @param request the request holding the urls to retrieve domain ranks for
     * @return the list of domain ranks in relative order with specified urls
     *
     * @throws IOException if IO error occurs
     * @throws InvalidUrlException if one or more urls in the list are invalid and can not be processed
     */
    DomainRanksResponse findRanks(DomainRanksRequest request) throws IOException, InvalidUrlException;

    /**
     * Checks if URL is valid for page rank retrieval.
     *
     * @param url raw url
     * @return true, if the url is valid for page rank retrieval, false - otherwise
     *
     * @throws IOException if IO error occurs
     */
    boolean isValidForPageRank(InternationalizedUrl url) throws IOException;

    /**
     * Checks if URL is valid for domain rank retrieval.
     *
     * @param url raw url
     * @return true, if the url is valid for domain rank retrieval, false - otherwise
     *
     * @throws IOException if IO error occurs
     */
    boolean isValidForDomainRank(InternationalizedUrl url) throws IOException;
}
