package com.ibm.greenhat.metric.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The modes that can be set in the environment using {@link EnvProperties#METRIC_MODE}
 */
public enum MetricMode {
    /**
     * "off" disables metric tracking
     */
    OFF;

    /**
     * Mapping of mode names to modes.
     */
    private final static Map<String, MetricMode> modeNameToMode = new HashMap<String, MetricMode>();
    static {
        for (MetricMode mm : MetricMode.values()) {
            // Keys are lower-case names so fromString can match case-insensitively, e.g. "OFF" and
            // "Off" both give OFF.
            modeNameToMode.put(mm.name().toLowerCase(), mm);
        }
    }

    /**
     * Looks up a mode by its case-insensitive name.
     * 
     * @param mode
     *            the mode name, for example "off"
     * @return the matching mode, or null if the name is null or unknown
     */
    public static MetricMode fromString(String mode) {
        if (mode == null) {
            return null;
        }

        // Unknown names give null. DefaultSession then treats the mode as not off.
        return MetricMode.modeNameToMode.get(mode.toLowerCase());
    }
}
