package galsano.hidden.com.obdera.di.common.format;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UrlNormalizerTest {

    private static String pageId(String url, String charset) {
        return UrlNormalizer.normalizePageId(UrlNormalizer.normalizeAndTransform(url, charset));
    }

    @Test
    public void normalizesUrlsToPageIds() {
        assertEquals("de.xn--bcher-kva/K%C3%BCche?q=%C3%A4", pageId("HTTP://WWW.Bücher.DE:80/Küche?q=ä#frag", "UTF-8"));
        assertEquals("com.example/%E4", pageId("https://example.com:443/ä", "ISO-8859-1"));
        assertEquals("com:8443.example.shop/?x=1", pageId("https://shop.example.com:8443?x=1", "UTF-8"));
        assertEquals("com.example/a%20b/%41", pageId("http://example.com/a b/%41", "UTF-8"));
    }
}
