/*
 * Turns a termination from the server into a factory for a ConfigurationException with a localized
 * message.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.ConfigurationException;
import com.ibm.greenhat.metric.client.Tracker;
import com.ibm.greenhat.metric.client.nls.GHMessages;
import com.ibm.greenhat.metric.client.util.Factory;
import com.ibm.greenhat.metric.comms.Bits;

/**
 * Maps upgrade to an Exception.
 */
public class ConfigurationExceptionFactory {

    private static final Factory<ConfigurationException> UPGRADE = new Factory<ConfigurationException>() {

        @Override
        public ConfigurationException newInstance() {
            return new ConfigurationException(GHMessages.getString("ConfigurationExceptionFactory.1"));
        }
    };

    /* package */static Factory<ConfigurationException> fromValue(Tracker tracker, Bits.Terminate term) {
        // Both arguments are ignored, so every tracker and termination value gets the same shared
        // factory.
        return UPGRADE;
    }

    private ConfigurationExceptionFactory() {
        // Helper class
    }
}
