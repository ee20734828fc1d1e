package com.ibm.greenhat.metric.client;

public interface Permit {
    /**
     * No-op permit: issue, repay and spend do nothing. getTracker always throws, so callers must
     * not ask NONE for its tracker.
     */
    public static final Permit NONE = new Permit() {

        @Override
        public Tracker getTracker() {
            throw new IllegalStateException("Permit.NONE does not have a tracker");
        }

        @Override
        public void issue() {
        }

        @Override
        public void repay() {
        }

        @Override
        public void spend() {
        }

        @Override
        public void spend(Metric metric) {
        }
    };

    public Tracker getTracker();

    /**
     * Issues the permit.
     * 
     * @throws ConfigurationException
     *             if the permit cannot be issued because of the configuration
     * @throws InterruptedException
     *             if waiting through a {@link WaitHandler} is interrupted
     */
    public void issue() throws ConfigurationException, InterruptedException;

    /**
     * Repays the permit.
     */
    public void repay();

    /**
     * Spends the permit using the configured spend metric.
     */
    public void spend();

    /**
     * Spends the permit using the configured spend metric and the additional provided metric.
     * 
     * @param metric
     *            additional metric to spend with the configured spend metric
     */
    public void spend(Metric metric);
}
