/*
 * Checked exception holding only a message; Permit.issue declares it for configuration failures.
 */
package com.ibm.greenhat.metric.client;

public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

}
