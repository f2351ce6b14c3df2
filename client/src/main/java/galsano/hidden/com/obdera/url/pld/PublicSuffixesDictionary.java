package galsano.hidden.com.obdera.url.pld;

import java.util.Objects;
import java.util.Set;

/**
 * The rules of a public suffix list in ASCII, with their "*." and "!" prefixes.
 */
public final class PublicSuffixesDictionary {
    private final Set<String> allDomains;

    public PublicSuffixesDictionary(Set<String> allDomains) {
        this.allDomains = Objects.requireNonNull(allDomains);
    }

    public Set<String> getAllDomains() {
        return allDomains;
    }

    @Override
    public String toString() {
        return "PublicSuffixesDictionary{" +
                "allDomains=" + allDomains +
                '}';
    }
}
