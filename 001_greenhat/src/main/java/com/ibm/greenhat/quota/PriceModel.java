package com.ibm.greenhat.quota;

import com.ibm.greenhat.metric.comms.Bits;

/**
 * How a tracker's usage is charged. The name goes on the wire as a tracker's price model and as
 * the "lic" tag of a paid metric. A metered model's usage draws on quota, which is what the server
 * calls capped.
 */
public enum PriceModel {
    UNMETERED(false),
    METERED(true);

    /** The tag that names a paid metric's price model. */
    public static final String LICENSE_TAG = "lic";

    private final boolean metered;

    PriceModel(boolean metered) {
        this.metered = metered;
    }

    public boolean isMetered() {
        return metered;
    }

    /** Whether the tracker's price model, named in the message's string pool, is metered. */
    public static boolean isCapped(Bits.ClientMessage msg, Bits.Tracker tracker) {
        return valueOf(msg.getStringPool(tracker.getPriceModelString())).isMetered();
    }

    /** Whether the metric's "lic" tag, read from the message's string pool, names a metered model. */
    public static boolean isCapped(Bits.ClientMessage msg, Bits.Metric metric) {
        for (Bits.MapString tag : metric.getTagsList()) {
            if (LICENSE_TAG.equals(msg.getStringPool(tag.getKeyString()))) {
                return valueOf(msg.getStringPool(tag.getValueString())).isMetered();
            }
        }
        return false;
    }
}
