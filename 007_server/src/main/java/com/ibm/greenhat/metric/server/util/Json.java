package com.ibm.greenhat.metric.server.util;

import java.util.List;

/** Builds JSON text by hand. */
public final class Json {

    /** The string as a JSON string literal, with quotes, backslashes and control characters escaped. */
    public static String quote(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }

    /** A JSON array of elements that are already JSON text. */
    public static String toArray(List<String> elements) {
        return "[" + String.join(",", elements) + "]";
    }

    private Json() {
    }
}
