/*
 * Collects metric samples into batches keyed by metric name, timestamp and tag set, and posts each
 * batch to KairosDB as one JSON array. Names and tags are turned into ready-made JSON fragments
 * when metrics and trackers are created: getName quotes the name, the per-metric newContext
 * renders the metric's tags, and the per-launch newContext renders resource path, host and tracker
 * tags. addTo merges these fragments into a key and sums values that share a key, and dispatch
 * pastes the fragments unchanged into each data point object.
 */
package com.ibm.greenhat.metric.server.metric;

import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.metric.comms.Bits.ClientMessage;
import com.ibm.greenhat.metric.comms.Bits.Launch;
import com.ibm.greenhat.metric.comms.Bits.MapString;
import com.ibm.greenhat.metric.comms.Bits.Resource;
import com.ibm.greenhat.metric.server.Tracker;
import com.ibm.greenhat.metric.server.kairosdb.KairosDBClient;
import com.ibm.greenhat.metric.server.util.Json;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KairosDbStore extends AbstractMetricStore<String, Map<KairosDbStore.PointIdentity, Number>> {

    private static final String JSON_SEPERATOR = ",";

    /**
     * Batch key. Two samples with equal metric name, millisecond timestamp and tag fragment
     * collapse into one data point. The fields hold JSON text, so the same tags in a different
     * order form a different key.
     */
    public static class PointIdentity {

        final String metric;
        final long when;
        final String tags;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((metric == null) ? 0 : metric.hashCode());
            result = prime * result + ((tags == null) ? 0 : tags.hashCode());
            result = prime * result + (int)(when ^ (when >>> 32));
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final PointIdentity other = (PointIdentity) obj;
            if (metric == null) {
                if (other.metric != null) {
                    return false;
                }
            } else if (!metric.equals(other.metric)) {
                return false;
            }
            if (tags == null) {
                if (other.tags != null) {
                    return false;
                }
            } else if (!tags.equals(other.tags)) {
                return false;
            }
            if (when != other.when) {
                return false;
            }
            return true;
        }

        public PointIdentity(final String metric, final long when, final String tags) {
            this.metric = metric;
            this.when = when;
            this.tags = tags;
        }

    }

    /**
     * Appends each tag as a JSON member "key":"value", comma-separated, after whatever sb already
     * holds. Entries with a null or empty key are skipped, while a null value is still passed to
     * Json.quote.
     */
    private static void appendTags(final StringBuilder sb, final ClientMessage msg, final List<MapString> tags) {
        for (final MapString entry : tags) {
            final String key = msg.getStringPool(entry.getKeyString());
            final String value = msg.getStringPool(entry.getValueString());
            if (key == null || key.length() <= 0) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Json.quote(key)).append(':').append(Json.quote(value));
        }
    }

    /**
     * Returns the resource path without its leading slash, e.g. "/root/mid/leaf" becomes
     * "root/mid/leaf". Returns null when the walk produced nothing or only a lone slash.
     */
    private static String getFullName(final ClientMessage msg, final Launch launch, final Bits.Tracker tracker) {
        final StringBuilder sb = new StringBuilder();
        getFullName_helper(sb, msg, launch, tracker.getResourceIndex());
        if (sb.length() > 1) {
            return sb.substring(1);
        } else {
            return null;
        }
    }

    /**
     * Walks from the resource at index up through parent indices, pushing each name to the front
     * so the root comes first. For example, resource 2 "leaf" with parent 1 "mid" with parent 0
     * "root" appends /root/mid/leaf. The visited set stops the walk if parents loop back, and
     * resources without a name add no segment.
     */
    private static void getFullName_helper(final StringBuilder sb, final ClientMessage msg, final Launch launch, final int index) {
        final Set<Integer> visited = new HashSet<>();
        final Deque<String> names = new ArrayDeque<>();
        int current = index;
        boolean more = true;
        while (more && visited.add(current)) {
            final Resource ref = launch.getResourcePool(current);
            if (ref.hasNameString()) {
                names.addFirst(String.valueOf(msg.getStringPool(ref.getNameString())));
            }
            more = ref.hasParentIndex();
            if (more) {
                current = ref.getParentIndex();
            }
        }
        for (final String name : names) {
            sb.append('/').append(name);
        }
    }

    @Override
    protected String newContext(final ClientMessage msg, final Bits.Metric metric) {
        // The empty string stands for "no tags", so addToBoxed can test it with isEmpty when it
        // combines contexts.
        if (metric.getTagsCount() > 0) {
            final StringBuilder sb = new StringBuilder();
            appendTags(sb, msg, metric.getTagsList());
            return sb.toString();
        }
        return ""; // null causes NPEs
    }

    private final KairosDBClient kairosDBClient;

    public KairosDbStore(final KairosDBClient kairosDBClient) {
        this.kairosDBClient = kairosDBClient;
    }

    /**
     * With no tracker the key uses the metric's fragment alone. Otherwise it joins the metric's
     * and tracker's fragments with a comma and drops whichever is empty: "unit":"ms" and
     * "host":"h1" give "unit":"ms","host":"h1".
     */
    private static void addToBoxed(final Map<PointIdentity, Number> batch, final Metric<? extends String> metric, final long millis, final Number v, final Tracker<? extends String> tracker) {
        final String context;
        if (tracker == null) {
            context = metric.metricContext;
        } else {
            context = metric.metricContext.isEmpty() ? tracker.getMetricContext() : tracker.getMetricContext().isEmpty() ? metric.metricContext : metric.metricContext + "," + tracker.getMetricContext();
        }
        final PointIdentity key = new PointIdentity(metric.name, millis, context);
        // put stores the new value and returns any earlier value for the same key, which the sum
        // then replaces; adding 3 and then 4 at one key leaves 7.
        final Number before = batch.put(key, v);
        if (before != null) {
            batch.put(key, fold(v, before));
        }
    }

    /**
     * Uses integer addition when the newer value is a Long, so long samples stay exact, and double
     * addition otherwise.
     */
    private static Number fold(final Number n1, final Number n2) {
        if (n1 instanceof Long) {
            return n1.longValue() + n2.longValue();
        } else {
            return n1.doubleValue() + n2.doubleValue();
        }
    }

    @Override
    public void addTo(final Map<PointIdentity, Number> batch, final Metric<? extends String> metric, final Tracker<? extends String> tracker, final long millis, final double v) {
        // Infinite and NaN samples are dropped because JSON has no literal for them.
        if (!Double.isInfinite(v) && !Double.isNaN(v)) {
            // == treats 0.0 and -0.0 as equal, so every zero is stored as positive 0.0 and written
            // as 0.0, never -0.0.
            if (v == -0.0D) {
                addToBoxed(batch, metric, millis, 0.0D, tracker);
            } else {
                addToBoxed(batch, metric, millis, v, tracker);
            }
        }
    }

    @Override
    public void addTo(final Map<PointIdentity, Number> batch, final Metric<? extends String> metric, final Tracker<? extends String> tracker, final long millis, final long v) {
        addToBoxed(batch, metric, millis, v, tracker);
    }

    @Override
    public void dispatch(final Map<PointIdentity, Number> batch) throws IOException {
        // An empty batch sends no request.
        if (batch.size() <= 0) {
            return;
        }
        final List<String> segments = new ArrayList<>(batch.size());
        for (final Map.Entry<PointIdentity, Number> entry : batch.entrySet()) {
            final PointIdentity key = entry.getKey();
            // The name and tags are already JSON text and go in unchanged. The value prints
            // through toString, so a Long 7 gives 7 and a Double 7 gives 7.0.
            segments.add(String.format("{\"name\":%s,\"timestamp\":%s,\"value\":%s,\"tags\":{%s}}", key.metric, Long.toString(key.when), entry.getValue(), key.tags));
        }
        final String json = Json.toArray(segments);
        kairosDBClient.addDataPoints(json);
    }

    @Override
    public Map<PointIdentity, Number> newBatch(final int initialCapacity) {
        return new LinkedHashMap<>(initialCapacity);
    }

    /**
     * Produces the tracker fragment, e.g. "name":"root/mid/leaf","host":"h1" followed by any
     * tracker tags. Missing parts are left out, and a tracker with none of them gives an empty
     * string.
     */
    @Override
    public String newContext(final ClientMessage msg, final Launch launch, final Bits.Tracker tracker) {
        final StringBuilder sb = new StringBuilder();
        if (tracker.hasResourceIndex()) {
            final String name = getFullName(msg, launch, tracker);
            if (name != null) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append("\"name\":").append(Json.quote(name));
            }
        }
        if (tracker.hasHostString()) {
            final String host = msg.getStringPool(tracker.getHostString());
            if (host != null) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append("\"host\":").append(Json.quote(host));
            }
        }
        if (tracker.getTagsCount() > 0) {
            appendTags(sb, msg, tracker.getTagsList());
        }
        return sb.toString();
    }

    /**
     * The name is quoted here so dispatch can insert it directly into the JSON.
     */
    @Override
    protected String getName(final ClientMessage msg, final Bits.Metric metric) {
        return Json.quote(super.getName(msg, metric));
    }

}
