/*
 * A session base class in which the public calls do no work themselves. They put trackers on
 * concurrent queues and signal an Action through submit, which subclasses implement. One atomic
 * flag marks the session as closed, and after that, launched, terminated and newTrackerBuilder
 * with non-empty input throw IllegalStateException. Trackers made by the builder get their permits
 * from the subclass's getPermitFactory. A shutdown hook can be set up so that closing also happens
 * at JVM exit.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.Metric;
import com.ibm.greenhat.metric.client.Permit;
import com.ibm.greenhat.metric.client.ResourceRef;
import com.ibm.greenhat.metric.client.Session;
import com.ibm.greenhat.metric.client.Tracker;
import com.ibm.greenhat.metric.client.util.Factory;
import com.ibm.greenhat.quota.PriceModel;

import java.io.Closeable;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation detail for controlling when the submit method occurs.
 */
abstract class NonBlockingSession implements Session, Closeable {

    enum Action {

        FLUSH, TERMINATED, CLOSE, BACKGROUND
    }

    /**
     * Set only by close(), and never set back to false.
     */
    private final AtomicBoolean close = new AtomicBoolean();

    /**
     * Filled by launched(), and each non-empty add is followed by submit(FLUSH).
     */
    protected final Queue<Tracker> queueLaunched = new ConcurrentLinkedQueue<Tracker>();

    /**
     * Filled by terminated(), and each non-empty add is followed by submit(TERMINATED).
     */
    protected final Queue<Tracker> queueTerminated = new ConcurrentLinkedQueue<Tracker>();

    private ShutdownHook shutdownHook;

    /**
     * Adds the JVM ShutdownHook that closes this {@code Session} in an attempt to maximize the chances
     * of the metric data being sent off to the metric service.
     * <p>
     * Does nothing if this {@code Session} is already closed.
     * </p>
     */
    public final void addShutdownHook() {
        if (!isClosed()) {
            // The check under the lock means that concurrent callers create at most one hook.
            synchronized (this) {
                if (shutdownHook == null) {
                    shutdownHook = new ShutdownHook(getClass().getSimpleName()) {
                        @Override
                        public void run() {
                            try {
                                // Closing at JVM exit gives queued data a chance to be submitted.
                                // Anything thrown is logged, because nothing else can handle it
                                // then.
                                NonBlockingSession.this.close();
                            } catch (Throwable t) {
                                // It is not really possible to handle Throwables in ShutdownHooks
                                // because the JVM is shutting down now!
                                Logger.getLogger(NonBlockingSession.class.getName()).log(Level.SEVERE, null, t);
                            }
                        }
                    };
                }
            }
        }
    }

    public final void cancelShutdownHook() {
        synchronized (this) {
            // If addShutdownHook never created a hook, this call does nothing.
            if (shutdownHook != null) {
                shutdownHook.cancel();
            }
        }
    }

    @Override
    public final void close() {
        // compareAndSet means that repeated or concurrent close calls, including one from the
        // shutdown hook, submit CLOSE just once.
        if (this.close.compareAndSet(false, true)) {
            submit(Action.CLOSE);
        }
    }

    protected abstract void submit(Action action);

    protected abstract Factory<Permit> getPermitFactory(Tracker tracker);

    public final boolean isClosed() {
        return this.close.get();
    }

    @Override
    public final void launched(Collection<Tracker> trackers) {
        // Can be null
        if (trackers == null || trackers.isEmpty()) {
            return;
        }
        // This comes after the empty check, so a null or empty collection returns quietly even on
        // a closed session.
        if (isClosed()) {
            throw new IllegalStateException();
        }
        if (queueLaunched.addAll(trackers)) {
            submit(Action.FLUSH);
        }
    }

    @Override
    public final Tracker.Builder newTrackerBuilder(PriceModel priceModel, String transportType, Metric issue, Metric spend, ResourceRef... asset) {
        if (isClosed()) {
            // Only close() transitions the state.
            throw new IllegalStateException();
        }
        return new Tracker.Builder(priceModel, transportType, issue, spend, asset) {
            @Override
            public Tracker build() {
                return new Tracker(this) {

                    @Override
                    public Permit newPermit() {
                        // Each call asks the subclass for a factory for this tracker, and then
                        // asks that factory for a permit.
                        return NonBlockingSession.this.getPermitFactory(this).newInstance();
                    }

                };
            }
        };
    }

    @Override
    public final void terminated(Collection<Tracker> trackers) {
        // Can be null
        if (trackers == null || trackers.isEmpty()) {
            return;
        }
        // As in launched, an empty or null collection has already returned before this check.
        if (isClosed()) {
            throw new IllegalStateException();
        }

        if (queueTerminated.addAll(trackers)) {
            submit(Action.TERMINATED);
        }
    }
}
