package galsano.hidden.com.obdera.di.domainrank.pldindex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import galsano.hidden.com.obdera.url.pld.PldExtractor;
import galsano.hidden.com.obdera.url.pld.PublicSuffixesDictionaryLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DRPldExtractorTest {
    private static final String LIST = "// comment\n\ncom\nuk\nco.uk\n*.ck\n!www.ck\ncn\n公司.cn trailing text\n";

    private static PldExtractor extractor() throws IOException {
        byte[] list = LIST.getBytes(StandardCharsets.UTF_8);
        return new DRPldExtractor(new PublicSuffixesDictionaryLoader(new ByteArrayInputStream(list)).load().getAllDomains());
    }

    @Test
    public void appliesPublicSuffixRules() throws IOException {
        PldExtractor extractor = extractor();
        assertEquals("example.co.uk", extractor.getPld("www.example.co.uk"));
        assertEquals("example.com", extractor.getPld("a.b.Example.COM:8080"));
        assertEquals("a.b.ck", extractor.getPld("x.a.b.ck"));
        assertEquals("www.ck", extractor.getPld("x.www.ck"));
        assertEquals("example.zz", extractor.getPld("shop.example.zz"));
        assertEquals("example.xn--55qx5d.cn", extractor.getPld("www.example.xn--55qx5d.cn"));
    }

    @Test
    public void givesNoPldForSuffixesAndAddresses() throws IOException {
        PldExtractor extractor = extractor();
        assertNull(extractor.getPld("co.uk"));
        assertNull(extractor.getPld("b.ck"));
        assertNull(extractor.getPld("10.0.0.1"));
        assertNull(extractor.getPld(" "));
    }
}
