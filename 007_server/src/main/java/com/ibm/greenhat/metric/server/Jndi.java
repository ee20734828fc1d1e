/*
 * Looks up named configuration values through JNDI and converts them to the requested type. When
 * the name is absent or the value does not fit, it throws IllegalArgumentException with a uniform
 * message. Only the report interval name falls back to a built-in default, 300, when the lookup
 * fails.
 */
package com.ibm.greenhat.metric.server;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Jndi {
    public static final String METRIC_KAIROSDB_URL_NAME = "metric/kairosdb/url";
    public static final String METRIC_REPORT_INTERVAL = "metric/report_interval";
    private static final int METRIC_REPORT_INTERVAL_DEFAULT = 300;
    public static <T> T lookup(String name, Class<T> type) throws IllegalArgumentException {
        Object lookup = null;
        try {
            lookup = new InitialContext().lookup(name);
        } catch (NamingException e) {
            // Other missing names are logged at INFO and then rejected below because lookup is
            // still null.
            if(METRIC_REPORT_INTERVAL.equals(name)) {
                lookup = METRIC_REPORT_INTERVAL_DEFAULT;
            } else {
                Logger.getLogger(Jndi.class.getName()).log(Level.INFO, toErrorString(name, type));
            }
        } 
        if(lookup == null) {
            throw new IllegalArgumentException(toErrorString(name, type));
        }
        if(type.isInstance(lookup)) {
            return type.cast(lookup);
        }
        // A String bound where a URL is requested is parsed into one; a malformed string is
        // rejected with the parse error as cause.
        if(lookup instanceof String && URL.class.equals(type)) {
            try {
                return (T)new URL((String)lookup);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(toErrorString(name, type), e);
            }
        }
        throw new IllegalArgumentException(toErrorString(name, type));
    }
    private static <T> String toErrorString(String name, Class<T> type) {
        return MessageFormat.format("JNDI does not contain {0} of type {1}", name, type.getName());
    }
    private Jndi() {
    }
}
