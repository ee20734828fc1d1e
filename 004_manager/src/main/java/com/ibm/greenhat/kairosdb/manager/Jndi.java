package com.ibm.greenhat.kairosdb.manager;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Jndi {

    public static final String KAIROSDB_H2_DATABASE_PATH = "kairosdb/datastore/h2/database_path";

    public static final String KAIROSDB_CASSANDRA_HOST_LIST = "kairosdb/datastore/cassandra/host_list";

    public static final String KAIROSDB_JETTY_URL = "kairosdb/jetty/url";

    public static final String KAIROSDB_DEBUG_ADDRESS = "kairosdb/debug/address";

    public static final String KAIROSDB_JAVA_OPTS = "kairosdb/java_opts";

    public static final String KAIROSDB_LOG_DIR = "kairosdb/logs/dir";

    public static final String KAIROSDB_LOG_LEVEL = "kairosdb/logs/level";

    private Jndi() {
    }

    /**
     * 
     * @param <T>
     *            caller provides type
     * @param name
     *            the JNDI name to look up
     * @param type
     *            the java type to cast
     * @return the value cast to the desired type
     * @throws IllegalArgumentException
     *             if there is no such key, or it gives an unexpected type
     */
    static <T> T lookup(String name, Class<T> type) throws IllegalArgumentException {
        // A NamingException is only logged and falls through to the null check, so a missing key
        // and a naming failure both end as IllegalArgumentException, which callers read as "not
        // configured".
        Object lookup = null;
        try {
            lookup = new InitialContext().lookup(name);
        } catch (NamingException e) {
            Logger.getLogger(Jndi.class.getName()).log(Level.INFO, toErrorString(name, type));
        }
        if (lookup == null) {
            throw new IllegalArgumentException(toErrorString(name, type));
        }
        // A value of the requested type is returned as is. A String is converted only when URL is
        // requested, and any other mismatch throws.
        if (type.isInstance(lookup)) {
            return type.cast(lookup);
        } else if (lookup instanceof String) {
            // a String entry is parsed when a URL is requested
            if (URL.class.equals(type)) {
                try {
                    return type.cast(new URL((String) lookup));
                } catch (MalformedURLException e) {
                    // The MalformedURLException is kept as the cause.
                    throw new IllegalArgumentException(toErrorString(name, type), e);
                }
            } else {
                throw new IllegalArgumentException(toErrorString(name, type));
            }
        } else {
            throw new IllegalArgumentException(toErrorString(name, type));
        }
    }

    private static <T> String toErrorString(String name, Class<T> type) {
        return MessageFormat.format("JNDI does not contain {0} of type {1}", name, type.getName());
    }

}
