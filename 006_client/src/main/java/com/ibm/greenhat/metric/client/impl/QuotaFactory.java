/*
 * Gates callers on a pool of permits, letting them block when none remain and failing them once a
 * denial is set. acquire tries a non-blocking take, checks the denial, tells an optional wait
 * handler the current reason, blocks, then checks the denial again. deny wakes every queued caller
 * so that each one fails on that second check.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.ConfigurationException;
import com.ibm.greenhat.metric.client.Permit;
import com.ibm.greenhat.metric.client.WaitHandler;
import com.ibm.greenhat.metric.client.util.Factory;
import com.ibm.greenhat.quota.NonBlockingSemaphore;

public class QuotaFactory implements Quota {

    private final NonBlockingSemaphore permits;
    private volatile Factory<ConfigurationException> deny;
    /**
     * Starts as OFFLINE, so callers that wait before any reset or setRemaining report that reason.
     */
    private volatile WaitHandler.Reason reasonForWaiting = WaitHandler.Reason.OFFLINE;

    public QuotaFactory() {
        this(new NonBlockingSemaphore());
    }

    public QuotaFactory(NonBlockingSemaphore permits) {
        this.permits = permits;
    }

    @Override
    public final void acquire() throws InterruptedException, ConfigurationException {
        acquire(null, null);
    }

    final void acquire(Permit permit, WaitHandler waitHandler) throws ConfigurationException, InterruptedException {
        // shortcut
        if (permits.tryAcquire()) {
            return;
        }

        throwExceptionIfRequired();

        if (waitHandler != null) {
            waitHandler.onWait(permit, reasonForWaiting);
        }

        permits.acquire();
        throwExceptionIfRequired();
    }

    public final void adjust(int delta) {
        adjustPermits(delta);
    }

    private void adjustPermits(int delta) {
        if (delta < 0) {
            permits.reducePermits(-delta);
        } else if (delta > 0) {
            permits.release(delta);
        }
    }

    private void throwExceptionIfRequired() throws ConfigurationException {
        // Reads the volatile field once, so a concurrent reset that sets it to null cannot slip
        // between the check and the call.
        Factory<ConfigurationException> factory = deny;
        if (factory != null) {
            throw factory.newInstance();
        }
    }

    final int available() {
        // Clamps a negative count to zero.
        return Math.max(0, permits.availablePermits());
    }

    public void deny(Factory<ConfigurationException> deny) {
        this.deny = deny;
        // Releases as many permits as there are queued threads, and repeats while threads are
        // still queued. deny is set first, so each woken thread sees it.
        while (permits.hasQueuedThreads()) {
            permits.release(permits.getQueueLength());
        }
    }

    public Quota newQuota(final Permit permit, final WaitHandler waitHandler) {
        // Without a handler the plain acquire path behaves the same, so this instance is shared
        // instead of wrapped.
        if (waitHandler == null) {
            return this;
        }
        return new Quota() {

            @Override
            public void acquire() throws InterruptedException, ConfigurationException {
                QuotaFactory.this.acquire(permit, waitHandler);
            }

            @Override
            public void release() {
                QuotaFactory.this.release();
            }
        };
    }

    @Override
    public void release() {
        permits.release();
    }

    public void reset(WaitHandler.Reason reason) {
        reasonForWaiting = reason;
        // Passes the negated count, so 3 available becomes reducePermits(3) and -2 becomes
        // release(2).
        adjustPermits(-permits.availablePermits());
        deny = null;
    }

    public void setRemaining(int remainAmount) {
        reasonForWaiting = WaitHandler.Reason.LIMITED_REACHED;
        // Moves the count to the server's figure: remaining 10 with 4 available releases 6, and
        // remaining 2 with 5 available reduces by 3.
        adjustPermits(remainAmount - permits.availablePermits());
    }

}
