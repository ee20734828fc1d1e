/*
 * Static argument checks: notNull and notBlank throw IllegalArgumentException carrying the
 * caller's message, and notBlank delegates to isNotBlank.
 */
package com.ibm.greenhat.metric.client.util;

/** Argument checks that throw IllegalArgumentException with the given message. */
public final class Check {

    public static void notNull(Object value, String message) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notBlank(String value, String message) throws IllegalArgumentException {
        if (!isNotBlank(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static boolean isNotBlank(String value) {
        // Whitespace counts as blank: "  " trims to empty, so the result is false.
        return value != null && !value.trim().isEmpty();
    }

    private Check() {
    }
}
