/*
 * Do-nothing base for metric stores: batches and contexts are null, and dispatch and both addTo
 * overloads ignore their input. newMetric is final and builds every Metric from three steps,
 * getName, PriceModel.isCapped and the protected per-metric newContext. Subclasses can therefore
 * change naming or context without changing how a Metric is assembled.
 */
package com.ibm.greenhat.metric.server.metric;

import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.metric.comms.Bits.ClientMessage;
import com.ibm.greenhat.metric.comms.Bits.Launch;
import com.ibm.greenhat.metric.server.Tracker;
import com.ibm.greenhat.quota.PriceModel;

import java.io.IOException;

class AbstractMetricStore<T, U> implements MetricStore<T, U> {

    @Override
    public U newBatch(final int initialCapacity) {
        return null;
    }

    @Override
    public void dispatch(final U batch) throws IOException {}

    @Override
    public T newContext(final ClientMessage msg, final Launch launch, final Bits.Tracker tracker) {
        return null;
    }

    /**
     * Per-metric context hook, separate from the public per-launch newContext above.
     */
    protected T newContext(final ClientMessage msg, final Bits.Metric metric) {
        return null;
    }

    protected String getName(final ClientMessage msg, final Bits.Metric metric) {
        return Metric.getName(msg, metric);
    }

    @Override
    public final Metric<T> newMetric(final ClientMessage msg, final Bits.Metric metric) {
        return new Metric<>(getName(msg, metric), PriceModel.isCapped(msg, metric), newContext(msg, metric));
    }

    @Override
    public void addTo(final U batch, final Metric<? extends T> metric, final Tracker<? extends T> tracker,
            final long millis, final double v) {}

    @Override
    public void addTo(final U batch, final Metric<? extends T> metric, final Tracker<? extends T> tracker,
            final long millis, final long v) {}

}
