package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.EnvProperties;
import com.ibm.greenhat.metric.client.util.Check;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Pre-configures metadata for all application metrics. The metadata is read once from the
 * environment variables and system properties whose keys start with one of the metadata prefixes.
 */
public class DefaultMetadata {

    /*package*/ static final Set<String> METRIC_METADATA_PREFIX = EnvProperties.METRIC_ALIAS.keys("_");

    /**
     * Environment is applied before system properties, so a system property overrides an
     * environment variable with the same suffix.
     */
    private static final Map<String, String> INSTANCE = newMetadata(System.getenv(), System.getProperties());

    @SuppressWarnings("unchecked")
    private static void append(Map<String, String> target, Map<?, ?> append) {
        for (Object key : append.keySet()) {
            // Keys without a metadata prefix, or with nothing after it, are skipped.
            String k = suffix(key);
            if (Check.isNotBlank(k)) {
                Object v = append.get(key);
                if (v instanceof String && Check.isNotBlank((String) v)) {
                    target.put(k, (String) v);
                } else {
                    // A blank or non-String value removes what an earlier map set for the key, so
                    // a later source can unset metadata.
                    target.remove(k);
                }
            }
        }
    }

    private static String suffix(Object key) {
        if (key instanceof String) {
            for (String option : METRIC_METADATA_PREFIX) {
                if (((String) key).startsWith(option)) {
                    // The first matching prefix wins; a key made of a prefix followed by "host"
                    // gives the metadata key "host".
                    return ((String) key).substring(option.length());
                }
            }
        }
        return null;
    }

    public static Map<String, String> getInstance() {
        return INSTANCE;
    }

    /**
     * Load default metadata from the specified properties and environment variables.
     *
     * @param data the properties from which the default metadata is to come
     * @return the default metadata, inviolate
     * @see EnvProperties
     */
    private static Map<String, String> newMetadata(Map<?, ?>... data) {
        Map<String, String> target = new HashMap<>();
        for (Map<?, ?> map : data) {
            append(target, map);
        }

        if (target.isEmpty()) {
            // An empty result shares the immutable empty map; either result is read-only.
            return Collections.emptyMap();
        } else {
            return Collections.unmodifiableMap(target);
        }
    }

    private DefaultMetadata() {
    }
}
