package com.ibm.greenhat.metric.client;

/**
 * Called by trackers to wait
 */
public interface WaitHandler {
    /**
     * The reason for waiting
     */
    public enum Reason {
        /**
         * There is no connection for quota
         */
        OFFLINE,
        /**
         * The tracker is still finding the parallel limit
         */
        FINDING_LIMIT,
        /**
         * The parallel limit has been reached
         */
        LIMITED_REACHED,
        /**
         * The metric server responded with an internal error
         */
        SERVER_FAULT,
        /**
         * The quota waits for a lease from the metric server
         */
        LEASE_NEEDED,
        /**
         * The leased quota has been used up
         */
        QUOTA_EXHAUSTED;
    }

    /**
     * Called when a permit has to wait
     * 
     * @param permit
     *            the waiting permit
     * @param reason
     *            the reason for waiting
     * @throws InterruptedException
     *             passed through
     */
    public void onWait(Permit permit, Reason reason) throws InterruptedException;
}
