/*
 * Splits a domain name into its dot-separated labels and joins labels back into a dotted name.
 */
package de.veldavel.whoisServerList.publicSuffixList.util;

import java.util.Collection;

import javax.annotation.concurrent.ThreadSafe;

import galsano.hidden.org.apache.commons.lang3.StringUtils;

/**
 * Collection of Utilities when working with domains.
 */
@ThreadSafe
public final class DomainUtil {
    
    /**
     * Prevents instantiation. 
     */
    private DomainUtil() {
        
    }
    
    public static String[] splitLabels(String domain) {
        if (domain == null) {
            return null;
        }
        // Handled before split because "".split returns a one-element array holding the empty
        // string.
        if (domain.isEmpty()) {
            return new String[] {};
        }
        // String.split drops trailing empty strings, so "a.b." gives [a, b], while ".a" keeps a
        // leading empty label.
        return domain.split("\\.");
    }
    
    public static String joinLabels(Collection<String> labels) {
        return joinLabels(labels.toArray(new String[0]));
    }
    
    public static String joinLabels(String[] labels) {
        return StringUtils.join(labels, '.');
    }
}
