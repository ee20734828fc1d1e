package com.ibm.greenhat.quota;

import java.util.concurrent.Semaphore;

/** A non blocking semaphore that supports reducing permits. */
public class NonBlockingSemaphore extends Semaphore {
    private static final long serialVersionUID = 1L;

    public NonBlockingSemaphore() {
        this(0);
    }

    /**
     * Default to unfair.
     */
    public NonBlockingSemaphore(int permits) {
        super(permits);
    }

    /**
     * Widened from protected to public so callers can shrink the permit count without blocking;
     * available permits may go negative.
     */
    @Override
    public void reducePermits(int reduction) {
        super.reducePermits(reduction);
    }
}
