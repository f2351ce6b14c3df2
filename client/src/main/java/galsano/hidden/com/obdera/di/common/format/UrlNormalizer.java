/*
 * Turns raw links into validated ASCII URLs and then into page ids: the host reversed label by
 * label through ExtStringUtils, then the path and query, then one-letter scheme markers. normalize
 * handles charset conversion, a missing slash after the domain and validity. transformLink and
 * transformLinkV2 build two page id layouts, and the remaining methods take page ids apart again
 * by their first label (tld and port), their last character (scheme) or a trailing ".www".
 * getDomain splits the host from both full and schema-less URLs and is what DomainAndFullUrlHasher
 * hashes.
 */
package galsano.hidden.com.obdera.di.common.format;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import galsano.hidden.com.obdera.blex.utils.UrlUtils;
import galsano.hidden.org.apache.commons.lang.StringUtils;
import galsano.hidden.org.apache.commons.lang.Validate;

public class UrlNormalizer {
    private static final Logger LOG = Logger.getLogger(UrlNormalizer.class.getName());

    public static final char SIGN_HTTPS = 's';
    public static final char SIGN_HTTP = 'h';
    public static final char SIGN_WWW = 'w';
    public static final String WWW_SUFFIX = "." + SIGN_WWW + SIGN_WWW + SIGN_WWW;
    public static final char URL_META_INFO_SEPARATOR = '\t';

    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";

    public static final String DEFAULT_PORT_HTTP = "80";
    public static final String DEFAULT_PORT_HTTPS = "443";

    private UrlNormalizer() {
    }

    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    public static String normalizeAndTransform(String link, String charset) {
        return normalizeAndTransform(link, charset, true);
    }

    public static String normalizeAndTransform(String link, String charset, boolean validateUrl) {
        String res = normalize(link, charset, validateUrl);
        if (res != null) res = transformLink(res);
        return res;
    }

    public static String normalizeAndTransform(String link) {
        return normalizeAndTransform(link, DEFAULT_CHARSET.name());
    }

    public static String normalize(String link, String charset) {
        return normalize(link, charset, true);
    }

    public static String normalize(String link, String charset, boolean validateUrl) {
        // A null charset falls back to UTF-8; a blank link gives null before any conversion.
        charset = (charset == null ? DEFAULT_CHARSET.name() : charset);
        if (StringUtils.isBlank(link))
            return null;

        String res = urlToAscii(link, charset);

        if (res != null) {
            res = UrlUtils.addMissingSlashAfterDomain(res);
        }
        // null marks every failure: a conversion error, a result longer than 2063 chars, or, when
        // validateUrl is set, a URL that UrlUtils rejects.
        if (res == null || res.length() > 2063 || (validateUrl && !UrlUtils.isUrlValid(res))) {
            return null;
        }
        return res;
    }

    public static String normalize(String link) {
        return normalize(link, DEFAULT_CHARSET.name());
    }

    public static String removeReverseDomainWWW(String reverseDomain) {
        return reverseDomain.endsWith(WWW_SUFFIX) ? reverseDomain.substring(0, reverseDomain.length() - WWW_SUFFIX.length()) : reverseDomain;
    }

    public static String woSchemaAndWWW(String pageId) {
        String domain = galsano.hidden.com.obdera.util.UrlUtils.getDomain(pageId);
        String normalizedDomain = domain;

        if (domain.endsWith(WWW_SUFFIX)) {
            normalizedDomain = domain.substring(0, domain.length() - WWW_SUFFIX.length());
        }

        // Takes everything after the domain and drops the final character, the scheme sign
        // transformLink appends, so pageId must start with domain. Example: if the domain is
        // "com.example.www", "com.example.www/ah" becomes "com.example/a".
        return normalizedDomain + pageId.substring(domain.length(), pageId.length() - 1);
    }

    public static String getDomainWoReverseWWW(String url) {
        final String domain = galsano.hidden.com.obdera.util.UrlUtils.getDomain(url);
        return removeReverseDomainWWW(domain);
    }

    @Deprecated
    public static String transformLink(String link) {
        final String domain = galsano.hidden.com.obdera.util.UrlUtils.getDomain(link);
        String url = galsano.hidden.com.obdera.util.UrlUtils.removeSchema(link);
        url = galsano.hidden.com.obdera.util.UrlUtils.removeAnchor(url);
        String path = galsano.hidden.com.obdera.util.UrlUtils.getPathAndQuery(url);
        final String schema = UrlUtils.getSchema(link);
        // A port left in place would be reversed along with the labels: "example.com:8080" becomes
        // "com:8080.example", which is why port handling on page ids looks at the first label.
        final String effectiveDomain = removeDefaultPortsFromDomain(schema, domain);
        return reverseDomain(effectiveDomain)+(path.startsWith("/") ? "" : "/")+path+(UrlUtils.isHttps(link) ? SIGN_HTTPS : SIGN_HTTP);
    }

    public static String transformLinkV2(String link) {
        final String domainWithWWW = galsano.hidden.com.obdera.util.UrlUtils.getDomain(link);
        final String domain = galsano.hidden.com.obdera.util.UrlUtils.removeWWW(domainWithWWW);
        final boolean containsWWW = !domain.equals(domainWithWWW);

        String url = galsano.hidden.com.obdera.util.UrlUtils.removeSchema(link);
        url = galsano.hidden.com.obdera.util.UrlUtils.removeAnchor(url);
        String path = galsano.hidden.com.obdera.util.UrlUtils.getPathAndQuery(url);
        final String schema = UrlUtils.getSchema(link);
        final String effectiveDomain = removeDefaultPortsFromDomain(schema, domain);
        // Layout: reversed host, path, a tab, 's' or 'h', then 'w' if www was removed.
        return reverseDomain(effectiveDomain) + (path.startsWith("/") ? "" : "/") + path + URL_META_INFO_SEPARATOR + (UrlUtils.isHttps(link) ? SIGN_HTTPS : SIGN_HTTP) + (containsWWW ? SIGN_WWW : "");
    }

    /**
     * Strips the trailing meta info. See getUrlPrefixLength
     */
    public static String getUrlWoMetaInfo(String url) {
        return url.substring(0, getUrlPrefixLength(url));
    }

    public static int getUrlPrefixLength(String url) {
        final char lastChar = url.charAt(url.length() - 1);
        // Drops the tab and scheme sign, plus the 'w' when present: "com.example/a" followed by a
        // tab and "sw" has length 16 and gives a prefix length of 13.
        return url.length() - (lastChar == SIGN_WWW ? 3 : 2);
    }

    public static String removeDefaultPortsFromDomain(String schema, String domain) {

        if (StringUtils.isBlank(schema) || StringUtils.isBlank(domain))
            return domain;

        final String defaultPort;

        switch (schema) {
            case HTTPS:
                defaultPort = DEFAULT_PORT_HTTPS;
                break;
            case HTTP:
                defaultPort = DEFAULT_PORT_HTTP;
                break;
            default:
                return domain;
        }

        final int colonIdx = domain.indexOf(':');
        if (colonIdx == -1 || colonIdx == domain.length() - 1) {
            return domain;
        }
        final String port = domain.substring(colonIdx + 1);

        return defaultPort.equals(port) ? domain.substring(0, colonIdx) : domain;
    }

    public static boolean isDomainAnIPv4(String anchoredDomain) {
        if (StringUtils.isBlank(anchoredDomain))
            return false;

        // split drops trailing empty strings, so "1.2.3.4." still has four parts; an empty inner
        // part fails parseInt and gives false.
        final String[] parts = anchoredDomain.split("\\.");
        if (parts.length != 4)
            return false;
        for (String part : parts) {
            try {
                final int i = Integer.parseInt(part);
                if (i < 0 || i > 255)
                    return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    public static String reverseDomain(String anchoredDomain) {
        return ExtStringUtils.reverseByDelimiter(anchoredDomain, '.');
    }


    public static String tldForReversed(String pageId) {
        // The first label of a reversed host, "com" for "com.example/as"; no dot, or a dot at
        // index 0, gives an empty string.
        final int idx = pageId.indexOf('.');
        if (idx > 0) {
            return pageId.substring(0, idx);
        }
        return "";
    }

    public static String tldForDirect(String pageId) {
        final String domain = galsano.hidden.com.obdera.util.UrlUtils.getDomain(pageId);
        // A trailing dot is skipped, so a domain of "example.com." or "example.com" gives "com"; a
        // domain with no inner dot gives an empty string.
        final boolean endsWithDot = domain.charAt(domain.length() - 1) == '.';
        final int idx = domain.lastIndexOf('.', domain.length() - (endsWithDot ? 2 : 1));
        if (idx > 0) {
            return domain.substring(idx + 1, domain.length() - (endsWithDot ? 1 : 0));
        }
        return "";
    }

    private static String urlToAscii(String unAnchoredUrl, String charset) {
        try {
            return UrlUtils.urlToIDN(unAnchoredUrl, charset);
        } catch (RuntimeException e) {
            // The message is built only if the log level is enabled; returning null makes
            // normalize reject the link.
            LOG.log(Level.SEVERE, e, () -> String.format("Invalid url=%s, charset=%s", unAnchoredUrl, charset));
            return null;
        }
    }

    public static String getSchemaForPageId(String pageId) {
        Validate.notEmpty(pageId);
        // Reads the scheme back from the last character; Validate.notEmpty rejects null or empty
        // ids first.
        final char lastOne = pageId.charAt(pageId.length() - 1);
        switch (lastOne) {
            case SIGN_HTTPS:
                return HTTPS;
            case SIGN_HTTP:
                return HTTP;
            default:
                throw new IllegalArgumentException("Illegal page id with unknown protocol: " + pageId);
        }
    }

    public static String removeDefaultPortsFromPageId(String pageId) {
        final String schema = getSchemaForPageId(pageId);

        final String defaultPort;

        switch (schema) {
            case HTTPS:
                defaultPort = DEFAULT_PORT_HTTPS;
                break;
            case HTTP:
                defaultPort = DEFAULT_PORT_HTTP;
                break;
            default:
                return pageId;
        }

        // After reversal any port sits in the first label, e.g. "com:443".
        final String tld = tldForReversed(pageId);

        if (StringUtils.isBlank(tld)) {
            return pageId;
        }

        final int colonIdx = tld.indexOf(':');
        if (colonIdx == -1 || colonIdx == tld.length() - 1) {
            return pageId;
        }
        final String port = tld.substring(colonIdx + 1);

        if (defaultPort.equals(port)) {
            final String newTld = tld.substring(0, colonIdx);
            // Example: "com:443.example/as" gives tld "com:443", port 443 matches https, and the
            // result is "com" plus ".example/as".
            return newTld + pageId.substring(pageId.indexOf(tld) + tld.length());
        }

        return pageId;
    }

    public static String normalizePageId(String pageId) {
        // Port removal runs first because it reads the scheme sign that woSchemaAndWWW drops.
        return woSchemaAndWWW(removeDefaultPortsFromPageId(pageId));
    }

    public static String getDomain(final String url) {
        // With a scheme, UrlUtils parses the host; otherwise the host is everything before the
        // first '/', '?', '#' or backslash, or the whole string if none occurs, e.g.
        // "example.com/a?b" gives "example.com".
        if (url.startsWith(HTTP) || url.startsWith(HTTPS)) {
            return UrlUtils.getDomain(url);
        }

        final int domainDelimiter = getDomainDelimiterPosition(url);
        return domainDelimiter < 0 ? url : url.substring(0, domainDelimiter);
    }


    private static int getDomainDelimiterPosition(final String url) {
        for(int i = 0; i < url.length(); ++i) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#' || c == '\\') {
                return i;
            }
        }

        return -1;
    }
}
