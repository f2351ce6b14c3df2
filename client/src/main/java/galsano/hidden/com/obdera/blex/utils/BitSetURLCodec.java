/*
 * Percent-encodes whole URLs, leaving URL delimiters and existing percent escapes untouched. It
 * extends the codec's form-encoding safe set with those symbols.
 */
package galsano.hidden.com.obdera.blex.utils;

import java.io.UnsupportedEncodingException;
import java.util.BitSet;

import galsano.hidden.org.apache.commons.codec.binary.StringUtils;
import galsano.hidden.org.apache.commons.codec.net.URLCodec;

class BitSetURLCodec extends URLCodec {
	private static final char[] URL_SYMBOLS = { '%', '/', '+', ':', ';', '?', '&', '=', '#', '$', ',', '@' };
	private final BitSet URL_ENCODE_SKIP_CHARACTERS;

	BitSetURLCodec() {
		super("UTF-8");
		// Cloned so that adding symbols does not alter the shared static WWW_FORM_URL set.
		URL_ENCODE_SKIP_CHARACTERS = (BitSet)WWW_FORM_URL.clone();
		for (char c : URL_SYMBOLS) {
			URL_ENCODE_SKIP_CHARACTERS.set(c);
		}
		// With space removed from the safe set, a space is written as %20 instead of '+'.
		URL_ENCODE_SKIP_CHARACTERS.clear(' ');
	}

	public String encodeUrl(final String url) {
		try {
			return StringUtils.newStringUsAscii(encodeUrl(URL_ENCODE_SKIP_CHARACTERS, url.getBytes(charset)));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An unknown charset name surfaces as an unchecked RuntimeException wrapping the encoding
	 * error.
	 */
	public String encodeUrl(final String url, String charset) {
		try {
			return StringUtils.newStringUsAscii(encodeUrl(URL_ENCODE_SKIP_CHARACTERS, url.getBytes(charset)));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

}
