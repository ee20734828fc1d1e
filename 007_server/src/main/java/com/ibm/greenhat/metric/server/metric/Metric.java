/*
 * Immutable description of one metric: its name, whether the price model caps it, and a
 * store-specific context. getName reads the name from the message's string pool by its index.
 */
package com.ibm.greenhat.metric.server.metric;

import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.metric.comms.Bits.ClientMessage;

public class Metric<M> {

    static String getName(final ClientMessage msg, final Bits.Metric metric) {
        return msg.getStringPool(metric.getNameString());
    }

    final String name;
    final M metricContext;

    private final boolean capped;

    public Metric(final String name, final boolean capped, final M metricContext) {
        this.name = name;
        this.metricContext = metricContext;
        this.capped = capped;
    }

    public boolean isCapped() {
        return capped;
    }

}
