package com.ibm.greenhat.metric.server.util;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.List;

/** Builds JSON text by hand. */
public final class Json {

    /** The string as a JSON string literal, escaped by Jackson's encoder. */
    public static String quote(String value) {
        return '"' + new String(JsonStringEncoder.getInstance().quoteAsString(value)) + '"';
    }

    /** A JSON array of elements that are already JSON text. */
    public static String toArray(List<String> elements) {
        return "[" + String.join(",", elements) + "]";
    }

    private Json() {
    }
}
