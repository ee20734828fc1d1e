package com.ibm.greenhat.observation.messages;

/** A field of the parsed resources: its property key and the display name resolved for it (null if none). */
public class ObservationResourcePropertyName {
    private final String key;
    private final String displayName;

    public ObservationResourcePropertyName(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }
}
