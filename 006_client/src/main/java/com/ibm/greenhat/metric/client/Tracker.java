package com.ibm.greenhat.metric.client;

import com.ibm.greenhat.metric.client.impl.DefaultAlias;
import com.ibm.greenhat.metric.client.impl.DefaultMetadata;
import com.ibm.greenhat.metric.client.util.Check;
import com.ibm.greenhat.quota.PriceModel;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A tracker tracks resources
 */
public abstract class Tracker implements PermitIssuer {
    /**
     * Alias, metadata, pid and host are defaulted in the constructor; setters may override them
     * afterwards. build is supplied by the Session.
     */
    public abstract static class Builder {
        private String alias = DefaultAlias.getInstance();
        private final PriceModel priceModel;
        private String host;
        private final Metric issue;
        /**
         * Copied so later edits to this map never change the DefaultMetadata instance.
         */
        private Map<String, String> metadata = new HashMap<String, String>(DefaultMetadata.getInstance());

        private String pid;
        private final List<ResourceRef> resourceRefs;
        private final Metric spend;
        private final String transportType;
        private WaitHandler waitHandler;

        public Builder(PriceModel priceModel, String transportType, Metric issue, Metric spend, ResourceRef... asset) {
            // All arguments are validated before any field is assigned.
            Check.notNull(priceModel, "price model is required");
            Check.notNull(issue, "issue is required");
            Check.notNull(spend, "spend is required");
            Check.notBlank(transportType, "transportType is required");
            ResourceRef.check(asset);

            this.priceModel = priceModel;
            this.transportType = transportType;

            this.issue = issue;
            this.spend = spend;
            // The varargs array is copied, so later changes to the caller's array do not reach the
            // builder. The list is read-only.
            this.resourceRefs = Collections.unmodifiableList(new ArrayList<ResourceRef>(Arrays.asList(asset)));

            // Runs last, after the fields are set, and the setters can still replace the pid and
            // host it chose.
            setupDefaultProcessAlias();
        }

        /**
         * Creates a new tracker with this builder's contents
         * 
         * @return a new tracker with this builder's contents
         * @throws IllegalStateException
         *             if the {@link #getPriceModel()} is metered and {@link EnvProperties#METRIC_MODE} is off
         */
        public abstract Tracker build() throws IllegalStateException;

        /**
         * Gets the alias of the process using {@link EnvProperties#METRIC_ALIAS} or defaults are provided.
         * 
         * @return the alias of the process using {@link EnvProperties#METRIC_ALIAS} or defaults are provided.
         * @see Builder#setAlias(String)
         */
        public String getAlias() {
            return alias;
        }

        /**
         * Gets the price model specified in {@link Session#newTrackerBuilder(PriceModel, String, Metric, Metric, ResourceRef[])}
         * 
         * @return the price model specified in {@link Session#newTrackerBuilder(PriceModel, String, Metric, Metric, ResourceRef[])}
         */
        public PriceModel getPriceModel() {
            return priceModel;
        }

        public String getHost() {
            return host;
        }

        /**
         * Gets the issue metric specified in {@link Session#newTrackerBuilder(PriceModel, String, Metric, Metric, ResourceRef[])}
         * 
         * @return the issue metric specified in {@link Session#newTrackerBuilder(PriceModel, String, Metric, Metric, ResourceRef[])}
         */
        public Metric getIssueMetric() {
            return issue;
        }

        /**
         * Gets the metadata supplied by the caller
         * 
         * @return the metadata supplied by the caller
         * @see Builder#setMetadata(Map)
         */
        public Map<String, String> getMetadata() {
            return metadata;
        }

        public String getPid() {
            return pid;
        }

        /**
         * Gets the resource references specified in {@link Session#newTrackerBuilder(PriceModel, String, Metric, Metric, ResourceRef[])}
         * 
         * @return {@link Session#newTrackerBuilder(PriceModel, String, Metric, Metric, ResourceRef[])}
         */
        public List<ResourceRef> getResourceRefs() {
            return resourceRefs;
        }

        /**
         * Gets the spend metric specified in {@link Session#newTrackerBuilder(PriceModel, String, Metric, Metric, ResourceRef[])}
         * 
         * @return the spend metric specified in {@link Session#newTrackerBuilder(PriceModel, String, Metric, Metric, ResourceRef[])}
         */
        public Metric getSpendMetric() {
            return spend;
        }

        /**
         * Gets the transport type specified in {@link Session#newTrackerBuilder(PriceModel, String, Metric, Metric, ResourceRef[])}
         * 
         * @return the transport type specified in {@link Session#newTrackerBuilder(PriceModel, String, Metric, Metric, ResourceRef[])}
         */
        public String getTransportType() {
            return transportType;
        }

        /**
         * Gets the wait handler
         * 
         * @return the wait handler
         * @see Builder#setWaitHandler(WaitHandler)
         */
        public WaitHandler getWaitHandler() {
            return waitHandler;
        }

        /**
         * Modifies the alias from the default
         * 
         * @param alias
         *            alias of the process used to uniquely identify the processes. It is used to differentiate processes from one another that are
         *            running on the same client host.
         * @return this builder
         */
        public Builder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        /**
         * Modifies the host from the default
         * 
         * @param host
         *            host name
         * @return this builder
         */
        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        /**
         * Sets the metadata for the tracker.
         * 
         * @param metadata
         *            meta-data
         * @return this builder
         */
        public Builder setMetadata(Map<String, String> metadata) {
            // A null argument resets to an empty map. A non-null map is kept by reference until
            // the Tracker constructor copies it.
            this.metadata = metadata == null ? new HashMap<String, String>() : metadata;
            return this;
        }

        /**
         * Sets the pid for the tracker.
         * 
         * @param pid
         *            the pid
         * @return this builder
         */
        public Builder setPid(long pid) {
            // Stored as a decimal string, e.g. 1234 becomes "1234".
            return setPid(Long.toString(pid));
        }

        /**
         * Sets the pid for the tracker.
         * 
         * @param pid
         *            the pid
         * @return this builder
         */
        public Builder setPid(String pid) {
            this.pid = pid;
            return this;
        }

        /**
         * Sets the default process id and host from the runtime name "pid@host". The host is overridden by {@link EnvProperties#METRIC_HOST}
         * if set, otherwise it falls back to {@link InetAddress#getLocalHost()} when unknown.
         * 
         * @see EnvProperties#METRIC_HOST
         * @see InetAddress#getLocalHost()
         */
        private void setupDefaultProcessAlias() {
            // Default the process id and host name from the runtime name
            String name = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime name is expected as "pid@host", e.g. "1234@node1" gives pid "1234" and
            // host "node1". With limit 2, "1@a@b" gives host "a@b". A name without "@" leaves both
            // unset.
            if (name != null) {
                String[] parts = name.split("@", 2);
                if (parts.length == 2) {
                    setPid(parts[0]);
                    setHost(parts[1]);
                }
            }
            // A non-blank METRIC_HOST overrides the runtime host. The local host lookup runs only
            // when no host is known yet; if it fails, the host stays null and the failure is
            // logged.
            String override = EnvProperties.METRIC_HOST.get();
            if (Check.isNotBlank(override)) {
                setHost(override);
            } else if (getHost() == null) {
                try {
                    setHost(InetAddress.getLocalHost().getHostName());
                } catch (UnknownHostException e) {
                    Logger.getLogger(Tracker.class.getName()).log(Level.SEVERE, "unable to set the default host name", e);
                }
            }
        }

        /**
         * Sets the wait handler
         * 
         * @param waitHandler
         *            the wait handler
         * @return this builder
         */
        public Builder setWaitHandler(WaitHandler waitHandler) {
            this.waitHandler = waitHandler;
            return this;
        }
    }

    private final String alias;
    private final PriceModel priceModel;
    private final String host;
    private final Metric issue;
    private final Map<String, String> metadata;
    private final String pid;
    private final List<ResourceRef> resourceRefs;
    private final Metric spend;
    private final String transportType;
    private final WaitHandler waitHandler;

    protected Tracker(Builder builder) {
        this.alias = builder.getAlias();
        this.priceModel = builder.getPriceModel();
        this.resourceRefs = builder.getResourceRefs();
        this.transportType = builder.getTransportType();
        // Copied into a read-only map so later builder edits do not affect the tracker.
        this.metadata = Collections.unmodifiableMap(new HashMap<String, String>(builder.getMetadata()));
        this.host = builder.getHost();
        this.pid = builder.getPid();
        this.issue = builder.getIssueMetric();
        // Only the spend metric is adapted: a PaidMetric gains the "lic" tag and a FreeMetric is
        // unchanged. The issue metric is kept as given.
        this.spend = builder.getSpendMetric().forPriceModel(this.priceModel);
        this.waitHandler = builder.getWaitHandler();
    }

    /**
     * Gets the alias of the process of the tracker, or null when it has none
     * 
     * @return the alias of the process of the tracker
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Gets the price model of the tracker
     * 
     * @return the price model of the tracker
     */
    public PriceModel getPriceModel() {
        return priceModel;
    }

    /**
     * Gets the host name of the tracker
     * 
     * @return the host name of the tracker
     */
    public String getHost() {
        return host;
    }

    /**
     * Gets the issue metric of the tracker
     * 
     * @return the issue metric of the tracker
     */
    public Metric getIssueMetric() {
        return issue;
    }

    /**
     * Gets the metadata associated with the tracker
     * 
     * @return the metadata associated with the tracker
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Gets the metrics associated with this tracker
     * 
     * @return the metrics associated with this tracker
     */
    public Collection<Metric> getMetrics() {
        // Fixed-size list, issue metric first and spend metric second.
        return Arrays.asList(getIssueMetric(), getSpendMetric());
    }

    /**
     * Gets the process ID of the tracker
     * 
     * @return the process ID of the tracker
     */
    public String getPid() {
        return pid;
    }

    /**
     * Gets the resources represented by this tracker
     * 
     * @return the resources represented by this tracker
     */
    public List<ResourceRef> getResourceRefs() {
        return resourceRefs;
    }

    /**
     * Gets the spend metric of this tracker
     * 
     * @return the spend metric of this tracker
     */
    public Metric getSpendMetric() {
        return spend;
    }

    /**
     * Gets the transport type used by this tracker
     * 
     * @return the transport type used by this tracker
     */
    public String getTransportType() {
        return transportType;
    }

    /**
     * Gets the wait handler for this tracker
     * 
     * @return the wait handler for this tracker
     */
    public WaitHandler getWaitHandler() {
        return waitHandler;
    }

}
