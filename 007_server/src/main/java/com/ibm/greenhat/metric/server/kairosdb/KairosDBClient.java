/*
 * Contract for a client that posts JSON data points to a KairosDB server and runs JSON queries
 * against it. A query with an unexpected status is reported through a checked exception whose
 * message holds the code, the URL and the response body.
 */
package com.ibm.greenhat.metric.server.kairosdb;

import java.io.IOException;
import java.io.Reader;

public interface KairosDBClient {

    static class UnexpectedKairosDBResponseCodeException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnexpectedKairosDBResponseCodeException(final int responseCode, final String url, final String responseData) {
            super(String.format("Metric server returned code %s from %s\nResponse data:\n%s", responseCode, url, responseData));
        }
    }

    public boolean addDataPoints(String json) throws IOException;

    public Reader queryMetrics(String json) throws IOException, UnexpectedKairosDBResponseCodeException;

}
