package com.ibm.greenhat.metric.client;

import com.ibm.greenhat.quota.PriceModel;

import java.text.MessageFormat;
import java.util.Collection;

/**
 * A collection of trackers.
 */
public interface Session {

    /**
     * Used when METRIC_MODE is off. Launch and terminate are ignored, and built trackers hand out
     * only Permit.NONE.
     */
    static final Session NONE = new Session() {

        @Override
        public void launched(Collection<Tracker> trackers) throws IllegalStateException, IllegalArgumentException {
            // do nothing
        }

        @Override
        public Tracker.Builder newTrackerBuilder(PriceModel priceModel, String transportType, Metric issue, Metric spend, ResourceRef... resourceRefs) {
            return new Tracker.Builder(priceModel, transportType, issue, spend, resourceRefs) {
                @Override
                public Tracker build() throws IllegalStateException {
                    // A metered price model cannot be tracked in off mode, so build throws instead
                    // of returning a tracker.
                    if (this.getPriceModel().isMetered()) {
                        throw new IllegalStateException(MessageFormat.format("The {0} cannot be {1} when metered", EnvProperties.METRIC_MODE, MetricMode.OFF));
                    }
                    return new Tracker(this) {

                        @Override
                        public Permit newPermit() {
                            return Permit.NONE;
                        }
                    };
                }
            };
        }

        @Override
        public void terminated(Collection<Tracker> trackers) throws IllegalStateException, IllegalArgumentException {
            // do nothing
        }
    };

    /**
     * Triggered as soon as an application is started
     * 
     * @param trackers
     *            the trackers
     * @throws IllegalStateException
     *             if this method has already been called to launch the trackers
     * @throws IllegalArgumentException
     *             if one of the trackers has already been launched
     */
    void launched(Collection<Tracker> trackers) throws IllegalStateException, IllegalArgumentException;

    /**
     * Returns a new builder for the specified parameters
     * 
     * @param priceModel
     *            {@link Tracker.Builder#getPriceModel()}
     * @param transportType
     *            {@link Tracker.Builder#getTransportType()}
     * @param issue
     *            {@link Tracker.Builder#getIssueMetric()}
     * @param spend
     *            {@link Tracker.Builder#getSpendMetric()}
     * @param resourceRefs
     *            {@link Tracker.Builder#getResourceRefs()}
     * @return a new builder for the specified parameters
     */
    Tracker.Builder newTrackerBuilder(PriceModel priceModel, String transportType, Metric issue, Metric spend, ResourceRef... resourceRefs);

    /**
     * Triggered when an application is terminating
     * 
     * @param trackers
     *            trackers to be terminated
     * @throws IllegalStateException
     *             if {@link #launched(Collection)} has not been called or the specified trackers have not been launched
     * @throws IllegalArgumentException
     *             if any of the specified trackers has already been terminated
     */
    void terminated(Collection<Tracker> trackers) throws IllegalStateException, IllegalArgumentException;

}
