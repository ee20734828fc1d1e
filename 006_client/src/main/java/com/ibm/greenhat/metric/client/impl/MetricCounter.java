/*
 * Reports a drained count as a protobuf point, using the millisecond offset and the amount as its
 * long value.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.Metric;
import com.ibm.greenhat.metric.comms.Bits;

class MetricCounter extends Counter<Bits.Point.Builder> {

    public MetricCounter(Metric metric) {
        super(metric);
    }

    @Override
    protected Bits.Point.Builder newTransfer(long offset, int amount) {
        return Bits.Point.newBuilder().setTimeOffsetInMs(offset).setLongValue(amount);
    }
}
