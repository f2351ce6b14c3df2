/*
 * Builds fixed-length binary keys for URLs by joining a prefix of a Murmur3-128 hash of the URL's
 * host with a prefix of a Murmur3-128 hash of the whole URL, so URLs on one host share leading key
 * bytes. Static helpers read 8-byte big-endian longs from such hashes.
 */
package galsano.hidden.com.obdera.di.common.format;

import java.nio.charset.StandardCharsets;

import galsano.hidden.com.google.common.hash.Hashing;
import galsano.hidden.com.google.common.primitives.Longs;
import galsano.hidden.org.apache.commons.lang.StringUtils;
import galsano.hidden.org.apache.commons.lang.Validate;

public class DomainAndFullUrlHasher {

    private final int totalHashLength;
    private final int domainPartBytes;

    public DomainAndFullUrlHasher(final int totalHashLength, final int domainPartBytes) {
        Validate.isTrue(totalHashLength > 0, "totalHashLength must be greater than zero");
        Validate.isTrue(domainPartBytes > 0, "domainPartBytes must be greater than zero");
        // Each Murmur3-128 hash is 16 bytes, so hash() also needs domainPartBytes and
        // totalHashLength - domainPartBytes to be at most 16, or arraycopy throws.
        Validate.isTrue(totalHashLength > domainPartBytes, "totalHashLength must be greater than domainPartBytes");

        this.domainPartBytes = domainPartBytes;
        this.totalHashLength = totalHashLength;
    }

    public byte[] hash(String url) {
        if (url == null || StringUtils.isBlank(url)) {
            // Null or blank input yields a new zero-filled array of the full length instead of
            // null.
            return cloneZero();
        }

        final String host = UrlNormalizer.getDomain(url);

        final byte[] domainHash = Hashing.murmur3_128().hashBytes(host.getBytes(StandardCharsets.US_ASCII)).asBytes();
        final byte[] urlHash = Hashing.murmur3_128().hashBytes(url.getBytes(StandardCharsets.US_ASCII)).asBytes();
        final byte[] result = new byte[totalHashLength];

        System.arraycopy(domainHash, 0, result, 0, domainPartBytes);
        // Example: with lengths 12 and 4, bytes 0-3 come from the host hash and bytes 4-11 from
        // the first 8 bytes of the URL hash.
        System.arraycopy(urlHash, 0, result, domainPartBytes, totalHashLength - domainPartBytes);
        return result;
    }

    public static long getLongHash(String url) {
        final byte[] urlHash = Hashing.murmur3_128().hashBytes(url.getBytes(StandardCharsets.US_ASCII)).asBytes();
        // Takes the first 8 bytes of the 16-byte hash as a big-endian long; a null url throws.
        return Longs.fromByteArray(urlHash);
    }

    public static long getLong(byte[] hash, int offset) {
        // Reads hash[offset] through hash[offset+7] big-endian, so offset + 8 must not exceed
        // hash.length.
        return Longs.fromBytes(
                hash[offset],
                hash[offset+1],
                hash[offset+2],
                hash[offset+3],
                hash[offset+4],
                hash[offset+5],
                hash[offset+6],
                hash[offset+7]
        );
    }

    private byte[] cloneZero() {
        return new byte[totalHashLength];
    }

    public int hashSize() {
        return totalHashLength;
    }

    public int domainPartSize() {
        return domainPartBytes;
    }

    public int urlPartSize() {
        return totalHashLength - domainPartBytes;
    }
}
