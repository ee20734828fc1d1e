package com.ibm.greenhat.metric.client;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Each setting is looked up under two prefixed names, "HSV_" before "RTVS_", in system properties
 * and then the environment.
 */
public enum EnvProperties {
    /**
     * The alias of the executing process.
     */
    METRIC_ALIAS, //
    /**
     * The host name to report. If set then it will override the default used by {@link Tracker.Builder}. If not set, then the host from the
     * runtime name or, failing that, the value returned via {@link java.net.InetAddress#getLocalHost()}.getHostName() will be used.
     */
    METRIC_HOST, //
    /**
     * The scheme, host, and port for the metric broker, for example http://localhost:1234
     */
    METRIC_URL, //
    /**
     * A trust manager keystore.
     */
    METRIC_TRUSTSTORE, //
    /**
     * The password for accessing the trust store
     */
    METRIC_PASSWORD, //
    /**
     * How this runs, for example "off".
     */
    METRIC_MODE;

    private static final String PREFIX_IBM = "RTVS_";
    private static final String PREFIX_HCL = "HSV_";

    public String get() {
        // Order: HSV_ property, RTVS_ property, HSV_ env, RTVS_ env. For METRIC_URL,
        // HSV_METRIC_URL is checked first. Only an empty HSV_ env value falls through; empty
        // properties are returned as is.
        return System.getProperty(PREFIX_HCL + name(), System.getProperty(PREFIX_IBM + name(), getenv()));
    }

    private String getenv() {
        String s = System.getenv(PREFIX_HCL + name());
        if (s != null && s.length() > 0) {
            return s;
        }
        return System.getenv(PREFIX_IBM + name());
    }

    public void set(String value) {
        // Both prefixes are written so every lookup path sees the value. System.setProperty
        // rejects a null value.
        System.setProperty(PREFIX_HCL + name(), value);
        System.setProperty(PREFIX_IBM + name(), value);
    }

    public Set<String> keys(String append) {
        // Insertion order keeps the HSV_ key first, e.g. keys(".x") gives HSV_METRIC_URL.x then
        // RTVS_METRIC_URL.x.
        return new LinkedHashSet<String>(Arrays.asList(new String[] { PREFIX_HCL + name() + append, PREFIX_IBM + name() + append }));
    }

}
