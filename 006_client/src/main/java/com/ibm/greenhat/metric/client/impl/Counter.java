/*
 * Counts events across threads and stamps the time of the first event since the last drain.
 * Subclasses turn each drained count into a transfer object.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.Metric;

import java.util.concurrent.atomic.AtomicInteger;

/* package */abstract class Counter<T> {

    private final AtomicInteger count = new AtomicInteger();

    private final Metric metric;

    protected volatile long when;

    public Counter(Metric metric) {
        this.metric = metric;
    }

    public Metric getMetric() {
        return metric;
    }

    public void increment() {
        // Only the increment that moves the count from zero sets when, so the offset measures from
        // the first event of the batch.
        if (count.incrementAndGet() == 1) {
            this.when = now();
        }
    }

    /*package*/ long now() {
        return System.currentTimeMillis();
    }

    public boolean isZero() {
        return count.get() == 0;
    }

    public final T newTransfer(long now) {
        if (isZero()) {
            return null;
        }
        // For example, with when=1000, now=1500 and a count of 3, the count is swapped to zero and
        // newTransfer(500, 3) is called.
        T transfer = newTransfer(now - this.when, count.getAndSet(0));
        if (transfer == null) {
            throw new AssertionError();    // null should only be returned if count is zero
        }
        return transfer;
    }

    protected abstract T newTransfer(long offset, int amount);
}
