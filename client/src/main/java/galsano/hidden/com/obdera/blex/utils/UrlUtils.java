package galsano.hidden.com.obdera.blex.utils;

import java.net.IDN;
import java.util.Locale;
import java.util.regex.Pattern;

import galsano.hidden.com.obdera.di.common.format.UrlNormalizer;
import galsano.hidden.org.apache.commons.lang3.StringUtils;

/**
 * Url steps of UrlNormalizer that work on urls with a schema: conversion to ASCII, the slash after
 * the domain and the final validity check.
 */
public final class UrlUtils {
    private static final String SCHEMA_SEPARATOR = "://";

    /**
     * http or https, a non-empty host, an optional numeric port, and no white space anywhere.
     */
    private static final Pattern VALID_URL = Pattern.compile("https?://[^/?#:\\s]+(:\\d+)?([/?#]\\S*)?");

    private static final BitSetURLCodec CODEC = new BitSetURLCodec();

    private UrlUtils() {
    }

    /**
     * Lowercases the schema and host, turns the host into ASCII with IDN, keeps the port, and
     * percent-encodes the rest in the given charset; existing %XX escapes stay. E.g.
     * "HTTP://Bücher.de:8080/ä" gives "http://xn--bcher-kva.de:8080/%C3%A4" in UTF-8. Throws a
     * RuntimeException for a url without schema, a host IDN rejects, or an unknown charset.
     */
    public static String urlToIDN(String url, String charset) {
        final int schemaEnd = url.indexOf(SCHEMA_SEPARATOR);
        if (schemaEnd <= 0) {
            throw new IllegalArgumentException("No schema in url " + url);
        }
        final int hostStart = schemaEnd + SCHEMA_SEPARATOR.length();
        final int hostEnd = getDomainEnd(url, hostStart);
        final String domain = url.substring(hostStart, hostEnd);
        final int colonIdx = domain.indexOf(':');
        final String host = colonIdx < 0 ? domain : domain.substring(0, colonIdx);
        final String port = colonIdx < 0 ? "" : domain.substring(colonIdx);

        return url.substring(0, hostStart).toLowerCase(Locale.ROOT)
                + IDN.toASCII(host.toLowerCase(Locale.ROOT))
                + port
                + CODEC.encodeUrl(url.substring(hostEnd), charset);
    }

    /**
     * Inserts '/' after the domain when no path follows: "http://a.com?x" gives "http://a.com/?x".
     * A url without schema is returned as is.
     */
    public static String addMissingSlashAfterDomain(String url) {
        final int schemaEnd = url.indexOf(SCHEMA_SEPARATOR);
        if (schemaEnd < 0) {
            return url;
        }
        final int hostEnd = getDomainEnd(url, schemaEnd + SCHEMA_SEPARATOR.length());
        if (hostEnd < url.length() && url.charAt(hostEnd) == '/') {
            return url;
        }
        return url.substring(0, hostEnd) + '/' + url.substring(hostEnd);
    }

    public static boolean isUrlValid(String url) {
        return VALID_URL.matcher(url).matches();
    }

    /**
     * Gives UrlNormalizer.HTTPS for an https url and UrlNormalizer.HTTP for any other.
     */
    public static String getSchema(String url) {
        return isHttps(url) ? UrlNormalizer.HTTPS : UrlNormalizer.HTTP;
    }

    public static boolean isHttps(String url) {
        return url.startsWith(UrlNormalizer.HTTPS);
    }

    /**
     * The host with its port, if any, e.g. "http://a.com:8080/x" gives "a.com:8080".
     */
    public static String getDomain(String url) {
        return galsano.hidden.com.obdera.util.UrlUtils.getDomain(url);
    }

    /**
     * Index of the first '/', '?' or '#' at or after hostStart, or the url's length.
     */
    private static int getDomainEnd(String url, int hostStart) {
        final int idx = StringUtils.indexOfAny(url.substring(hostStart), "/?#");
        return idx < 0 ? url.length() : hostStart + idx;
    }
}
