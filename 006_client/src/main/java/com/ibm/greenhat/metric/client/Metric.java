package com.ibm.greenhat.metric.client;

import com.ibm.greenhat.metric.client.util.Check;
import com.ibm.greenhat.quota.PriceModel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named metric with tags. Metrics key the maps of the permit factories and the metric index, so
 * two metrics with the same name and tags are equal.
 */
public class Metric {

    private final String name;
    private final Map<String, String> tags;

    public Metric(String name) throws IllegalArgumentException {
        this(name, Collections.<String, String>emptyMap());
    }

    public Metric(String name, Map<? extends String, ? extends String> tags) throws IllegalArgumentException {
        Check.notBlank(name, "name is required");
        this.name = name;
        this.tags = Collections.unmodifiableMap(new LinkedHashMap<String, String>(tags));
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /** The metric as recorded under the price model; a plain metric is kept as it is. */
    public Metric forPriceModel(PriceModel priceModel) {
        return this;
    }

    /** True when the "lic" tag names a metered price model. */
    public boolean isMetered() {
        String lic = tags.get(PriceModel.LICENSE_TAG);
        return lic != null && PriceModel.valueOf(lic).isMetered();
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + tags.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Metric)) {
            return false;
        }
        Metric other = (Metric) obj;
        return name.equals(other.name) && tags.equals(other.tags);
    }

    @Override
    public String toString() {
        return name + tags;
    }
}
