/*
 * Storage contract in which a batch is created by newBatch, filled with long or double samples at
 * millisecond timestamps through addTo, and then sent by dispatch. NONE is a raw-typed
 * AbstractMetricStore that returns null batches and contexts and discards every sample.
 */
package com.ibm.greenhat.metric.server.metric;

import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.metric.comms.Bits.ClientMessage;
import com.ibm.greenhat.metric.server.Tracker;

import java.io.IOException;

public interface MetricStore<T, U> {

    public static final MetricStore NONE = new AbstractMetricStore<>();

    public U newBatch(int initialCapacity);

    public void dispatch(U batch) throws IOException;

    /** Context common to all metrics from a launched process */
    public T newContext(ClientMessage msg, Bits.Launch launch, Bits.Tracker tracker);

    public Metric<T> newMetric(ClientMessage msg, Bits.Metric metric);

    public void addTo(U batch, Metric<? extends T> metric, Tracker<? extends T> tracker, long millis, final double v);

    public void addTo(U batch, Metric<? extends T> metric, Tracker<? extends T> tracker, long millis, final long v);

}
