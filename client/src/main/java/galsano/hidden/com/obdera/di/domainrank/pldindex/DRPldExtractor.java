package galsano.hidden.com.obdera.di.domainrank.pldindex;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import de.veldavel.whoisServerList.publicSuffixList.util.DomainUtil;
import galsano.hidden.com.obdera.di.common.format.UrlNormalizer;
import galsano.hidden.com.obdera.url.pld.PldExtractor;
import galsano.hidden.org.apache.commons.lang3.StringUtils;

/**
 * Applies public suffix list rules: the longest matching rule wins, "*.x" matches any one label
 * before x, a "!" exception beats every other rule and makes its own leftmost label the first
 * one outside the suffix, and with no match the last label is the suffix.
 */
public class DRPldExtractor implements PldExtractor {
    private static final String WILDCARD_PREFIX = "*.";
    private static final String EXCEPTION_PREFIX = "!";

    private final Set<String> rules;

    /**
     * @param rules ASCII rules with their "*." and "!" prefixes, as the dictionary loader gives them
     */
    public DRPldExtractor(Collection<String> rules) {
        this.rules = new HashSet<>(rules);
    }

    /**
     * Drops a port and lowercases; gives null for blank input, an IPv4 host and a host that is only
     * a public suffix. E.g. "a.b.example.com:8080" gives "example.com".
     */
    @Override
    public String getPld(String domain) {
        if (StringUtils.isBlank(domain)) {
            return null;
        }
        String host = StringUtils.substringBefore(domain, ":").toLowerCase(Locale.ROOT);
        if (UrlNormalizer.isDomainAnIPv4(host)) {
            return null;
        }
        String[] labels = DomainUtil.splitLabels(host);
        int suffixLabels = getSuffixLabelCount(labels);
        if (labels.length <= suffixLabels) {
            return null;
        }
        return join(labels, labels.length - suffixLabels - 1);
    }

    private int getSuffixLabelCount(String[] labels) {
        for (int i = 0; i < labels.length; i++) {
            if (rules.contains(EXCEPTION_PREFIX + join(labels, i))) {
                return labels.length - i - 1;
            }
        }
        // The first match from the left is the longest rule.
        for (int i = 0; i < labels.length; i++) {
            if (rules.contains(join(labels, i)) || (i + 1 < labels.length && rules.contains(WILDCARD_PREFIX + join(labels, i + 1)))) {
                return labels.length - i;
            }
        }
        return 1;
    }

    private static String join(String[] labels, int from) {
        return DomainUtil.joinLabels(Arrays.copyOfRange(labels, from, labels.length));
    }
}
