/*
 * A HashMap that refuses null keys and values. put throws NullPointerException before storing
 * anything, and putAll goes through put one entry at a time, so a null in the argument fails
 * partway through with the earlier entries already added.
 */
package com.ibm.greenhat.metric.server.util;

import java.util.HashMap;
import java.util.Map;

/** A HashMap that refuses null keys and values. */
public class StrictHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    @Override
    public V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException();
        }
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
}
