/*
 * Metric that, when a Tracker resolves its spend metric, turns into a plain Metric with the same
 * name and a "lic" tag set to the price model's name.
 */
package com.ibm.greenhat.metric.client;

import com.ibm.greenhat.quota.PriceModel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PaidMetric extends Metric {

    public PaidMetric(String name) throws IllegalArgumentException {
        super(name);
    }

    public PaidMetric(String name, Map<? extends String, ? extends String> tags) throws IllegalArgumentException {
        super(name, tags);
    }

    @Override
    public Metric forPriceModel(PriceModel priceModel) {
        final Map<String, String> tags;
        // Empty tags become a singleton map; otherwise the tags are copied in order and "lic" is
        // added or replaced, so {env=prod} under model X gives {env=prod, lic=X}.
        if (getTags().isEmpty()) {
            tags = Collections.singletonMap("lic", priceModel.name());
        } else {
            tags = new LinkedHashMap<String, String>(getTags());
            tags.put("lic", priceModel.name());
        }
        return new Metric(getName(), tags);
    }

}
