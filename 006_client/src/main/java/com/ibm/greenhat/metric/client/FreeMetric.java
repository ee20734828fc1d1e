/*
 * Metric whose forPriceModel returns this same instance, so when a Tracker resolves its spend
 * metric, the name and tags stay unchanged under any price model.
 */
package com.ibm.greenhat.metric.client;

import com.ibm.greenhat.quota.PriceModel;

import java.util.Map;

public class FreeMetric extends Metric {

    public FreeMetric(String name) throws IllegalArgumentException {
        super(name);
    }

    public FreeMetric(String name, Map<? extends String, ? extends String> tags) throws IllegalArgumentException {
        super(name, tags);
    }

    @Override
    public Metric forPriceModel(PriceModel priceModel) {
        return this;
    }

}
