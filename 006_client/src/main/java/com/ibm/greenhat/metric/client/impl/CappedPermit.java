/*
 * Limits how many permits can be outstanding by taking a quota slot before counting an issue and
 * handing the slot back at most once. The quota is built for this permit, using the tracker's wait
 * handler. The acquired flag records whether this permit still holds its slot, so repay and the
 * spend variants release the slot or keep it consumed.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.ConfigurationException;
import com.ibm.greenhat.metric.client.ForwardingPermit;
import com.ibm.greenhat.metric.client.Metric;
import com.ibm.greenhat.metric.client.Permit;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A permit wrapper that restricts the permit to the quota.
 */
final class CappedPermit extends ForwardingPermit {

    private final AtomicBoolean acquired = new AtomicBoolean(false);

    private final Permit delegate;

    private final Quota pool;

    public CappedPermit(Permit delegate, QuotaFactory quotaFactory) {
        this.delegate = delegate;
        this.pool = quotaFactory.newQuota(this, delegate.getTracker().getWaitHandler());
    }

    @Override
    protected Permit delegate() {
        return delegate;
    }

    @Override
    public void issue() throws ConfigurationException, InterruptedException {
        // The slot is taken before the flag is set, so if acquire throws, acquired stays false and
        // a later repay releases nothing.
        pool.acquire();
        acquired.set(true);
        super.issue();
    }

    @Override
    public void repay() {
        // Only a permit still holding its quota slot gives it back
        if (acquired.compareAndSet(true, false)) {
            super.repay();
            pool.release();
        }
    }

    @Override
    public void spend() {
        super.spend();
        // Acquired is set to false to prevent the permit being released
        acquired.set(false);
    }

    @Override
    public void spend(Metric metric) {
        Metric realMetric = metric.forPriceModel(getTracker().getPriceModel());
        // A metered metric, under the tracker's price model, keeps the slot consumed. An unmetered
        // one gives the slot back, and is counted only if this permit still holds the slot.
        if (realMetric.isMetered()) {
            super.spend(metric);
            acquired.set(false);
        } else if (acquired.compareAndSet(true, false)) {
            super.spend(metric);
            pool.release();
        }
    }

}
