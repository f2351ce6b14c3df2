package galsano.hidden.com.obdera.url.pld;

/**
 * Takes the pay-level domain, the public suffix plus one label, from a domain.
 */
public interface PldExtractor {

    /**
     * @param domain a host, possibly with a port
     * @return the pay-level domain, or null when there is none
     */
    String getPld(String domain);
}
