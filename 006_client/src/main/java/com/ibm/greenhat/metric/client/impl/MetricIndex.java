/*
 * Whenever the index assigns a new id to a metric, also adds that metric's definition to the
 * outgoing message. The name and tags go through the message's string pool.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.Metric;
import com.ibm.greenhat.metric.client.util.ProtobufHelper;
import com.ibm.greenhat.metric.comms.Bits;

class MetricIndex extends Index<Metric, Bits.ClientMessage.Builder> {

    @Override
    protected void add(int key, Metric value, Bits.ClientMessage.Builder msg) {
        Bits.Metric.Builder m = Bits.Metric.newBuilder().setId(key)
                .setNameString(ProtobufHelper.addToStringPool(msg, value.getName())).addAllTags(ProtobufHelper.toMapStrings(msg, value.getTags()));
        msg.addMetric(m);
    }
}
