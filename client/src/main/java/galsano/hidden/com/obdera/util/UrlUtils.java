package galsano.hidden.com.obdera.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galsano.hidden.org.apache.commons.lang3.StringUtils;

/**
 * String steps on urls and on page ids (reversed domain and path, no schema), as UrlNormalizer
 * transforms them.
 */
public final class UrlUtils {
    private static final Pattern SCHEMA = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://");

    private UrlUtils() {
    }

    /**
     * Everything after the schema, if any, up to the first '/', '?' or '#': "http://a.com:81/x"
     * gives "a.com:81" and "com.example.www/as" gives "com.example.www".
     */
    public static String getDomain(String url) {
        final String rest = removeSchema(url);
        final int end = StringUtils.indexOfAny(rest, "/?#");
        return end < 0 ? rest : rest.substring(0, end);
    }

    /**
     * Drops a leading "schema://"; a string without one is returned as is.
     */
    public static String removeSchema(String url) {
        final Matcher matcher = SCHEMA.matcher(url);
        return matcher.lookingAt() ? url.substring(matcher.end()) : url;
    }

    public static String removeAnchor(String url) {
        final int idx = url.indexOf('#');
        return idx < 0 ? url : url.substring(0, idx);
    }

    /**
     * From the first '/' or '?' after the domain to the anchor, or "" when there is none:
     * "a.com?x=1#y" gives "?x=1".
     */
    public static String getPathAndQuery(String url) {
        final String rest = removeAnchor(removeSchema(url));
        final int start = StringUtils.indexOfAny(rest, "/?");
        return start < 0 ? "" : rest.substring(start);
    }

    /**
     * Drops a leading "www." of a domain.
     */
    public static String removeWWW(String domain) {
        return domain.startsWith("www.") ? domain.substring("www.".length()) : domain;
    }
}
