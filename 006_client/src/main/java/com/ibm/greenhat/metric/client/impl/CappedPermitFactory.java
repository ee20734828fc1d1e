package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.ConfigurationException;
import com.ibm.greenhat.metric.client.Permit;
import com.ibm.greenhat.metric.client.Tracker;
import com.ibm.greenhat.metric.client.util.Factory;

/**
 * Restricts the number of permits based on a quota.
 */
final class CappedPermitFactory<T> extends CountingPermitFactory<T> {

    /**
     * Shared by every permit this factory makes; each permit draws its own quota from it.
     */
    private final QuotaFactory quota;

    CappedPermitFactory(Tracker tracker, Counter<T> issue, Counter<T> spend, CounterFactory<T> dynamicCounterFactory, QuotaFactory quota) {
        super(tracker, issue, spend, dynamicCounterFactory);
        this.quota = quota;
    }

    /**
     * Overridden to deny access to quota as well as metrics
     */
    @Override
    public void deny(Factory<ConfigurationException> deny) {
        // Denial reaches both the quota factory and the counted issue check.
        quota.deny(deny);
        super.deny(deny);
    }

    @Override
    public Permit newInstance() {
        // Every call yields a new wrapper, unlike the parent, which hands out itself, so each
        // permit tracks its own quota slot.
        return new CappedPermit(this, quota);
    }

}
