/*
 * Reads the metric alias once, when the class loads, and returns null if that value is blank or
 * absent.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.EnvProperties;
import com.ibm.greenhat.metric.client.util.Check;

public class DefaultAlias {

    private static final String INSTANCE = newAlias();

    public static String getInstance() {
        return INSTANCE;
    }

    private static String newAlias() {

        String id = EnvProperties.METRIC_ALIAS.get();
        if (Check.isNotBlank(id)) {
            return id;
        }

        return null;
    }

    private DefaultAlias() {
    }
}
