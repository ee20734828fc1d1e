/*
 * Permit that sends every call unchanged to the permit from delegate(), which is fetched again on
 * each call; subclasses provide delegate() and override only the calls they change.
 */
package com.ibm.greenhat.metric.client;

public abstract class ForwardingPermit implements Permit {

    protected abstract Permit delegate();

    @Override
    public Tracker getTracker() {
        return delegate().getTracker();
    }

    @Override
    public void issue() throws ConfigurationException, InterruptedException {
        delegate().issue();
    }

    @Override
    public void repay() {
        delegate().repay();
    }

    @Override
    public void spend() {
        delegate().spend();
    }

    @Override
    public void spend(Metric metric) {
        delegate().spend(metric);
    }

}
