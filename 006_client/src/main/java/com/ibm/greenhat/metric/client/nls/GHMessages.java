package com.ibm.greenhat.metric.client.nls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The client library's messages, from messages.properties beside this class. */
public final class GHMessages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.ibm.greenhat.metric.client.nls.messages");

    /** The message of the key, or the key itself when the bundle lacks it. */
    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    private GHMessages() {
    }
}
