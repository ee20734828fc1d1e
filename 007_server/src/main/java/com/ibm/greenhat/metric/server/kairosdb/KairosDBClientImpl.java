/*
 * Sends JSON to a KairosDB server over HttpURLConnection, using two endpoint URLs fixed at
 * construction from one base URL. Both public methods encode the request as UTF-8, post it with
 * explicit content headers and then read the response code. addDataPoints reports the outcome as a
 * boolean and closes the response stream itself, while queryMetrics throws on any status but 200
 * and hands the open response body to the caller as a Reader.
 */
package com.ibm.greenhat.metric.server.kairosdb;

import com.ibm.greenhat.metric.server.Jndi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KairosDBClientImpl implements KairosDBClient {

    private static final Logger logger = Logger.getLogger(KairosDBClientImpl.class.getName());

    public static final String JSON_CHARSET = "UTF-8";
    private static final String KAIROSDB_API_V1_DATAPOINTS = "/api/v1/datapoints";
    private static final String KAIROSDB_API_V1_DATAPOINTS_QUERY = "/api/v1/datapoints/query";

    private final URL datapointsUrl;
    private final URL queryUrl;

    public KairosDBClientImpl() {
        // Takes the base URL from the JNDI entry named by Jndi.METRIC_KAIROSDB_URL_NAME.
        this(Jndi.lookup(Jndi.METRIC_KAIROSDB_URL_NAME, URL.class));
    }

    public KairosDBClientImpl(final URL url) {
        try {
            final URI databaseUri = url.toURI();
            datapointsUrl = databaseUri.resolve(KAIROSDB_API_V1_DATAPOINTS).toURL();
            queryUrl = databaseUri.resolve(KAIROSDB_API_V1_DATAPOINTS_QUERY).toURL();
        } catch (final MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (final URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean addDataPoints(final String json) throws IOException {
        final byte[] data;
        try {
            data = json.getBytes(JSON_CHARSET);
        } catch (final UnsupportedEncodingException e1) {
            throw new AssertionError(e1); // UTF-8 should *never* be unsupported
        }

        final URLConnection conn = datapointsUrl.openConnection();
        try {
            // Enabling output makes this a POST. Content-Length is the byte count of the UTF-8
            // data, not the character count, so multi-byte characters are counted correctly.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));

            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }

            final int responseCode = ((HttpURLConnection) conn).getResponseCode();
            // Only 204 No Content counts as success; any other code, including 200, is logged with
            // the full request body and yields false.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return true;
            }

            logger.log(Level.SEVERE, String.format("Metric server said %s when we sent to %s this: %s",  responseCode, datapointsUrl.toString(), new String(data, JSON_CHARSET)));

            return false;
        } finally {
            // Closing the response stream releases the connection for reuse. An error status has
            // its body, if any, on the error stream, and getInputStream would throw for it.
            final HttpURLConnection http = (HttpURLConnection) conn;
            final InputStream body = http.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? http.getErrorStream() : http.getInputStream();
            if (body != null) {
                body.close();
            }
        }
    }

    @Override
    public Reader queryMetrics(final String json) throws IOException, UnexpectedKairosDBResponseCodeException {
        final byte[] data;
        try {
            data = json.getBytes(JSON_CHARSET);
        } catch (final UnsupportedEncodingException e1) {
            throw new AssertionError(e1); // UTF-8 should *never* be unsupported
        }

        // Builds the request the same way as addDataPoints, but against the query endpoint.
        final URLConnection conn = queryUrl.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));

        try (OutputStream out = conn.getOutputStream()) {
            out.write(data);
        }

        final HttpURLConnection httpURLConnection = (HttpURLConnection) conn;
        final int responseCode = httpURLConnection.getResponseCode();
        // Only 200 OK is accepted here; any other status becomes an
        // UnexpectedKairosDBResponseCodeException carrying the error body when it can be read.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw constructResponseCodeException(data, httpURLConnection);
        }

        // Don't try to close the inputStream, the stream is needed after this method returns
        return new InputStreamReader(conn.getInputStream(), JSON_CHARSET);
    }

    /**
     * Builds the exception for a failed query and logs the request body at SEVERE, so the rejected
     * query can be seen next to the status.
     */
    private UnexpectedKairosDBResponseCodeException constructResponseCodeException(final byte[] postData,
            final HttpURLConnection httpURLConnection) {
        String postDataString = null;
        try {
            postDataString = new String(postData, JSON_CHARSET);
        } catch (final UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this should not happen
            e.printStackTrace();
        }
        // Boxed so that a failure to read the code leaves null, which the log message prints as
        // the text null.
        Integer responseCode = null;
        try {
            responseCode = httpURLConnection.getResponseCode();
        } catch (final IOException e) {
            logger.log(Level.WARNING, "Could not read response code", e);
        }
        logger.log(Level.SEVERE, String.format("Metric server returned code %s from %s\nRequest data:\n%s", responseCode, queryUrl.toString(), postDataString));
        String responseDataString = null;
        final String responseContentType = httpURLConnection.getContentType();
        // The body is read only when the content type equals one of these two strings exactly; any
        // other value, including null when the header is absent, leaves the response data null.
        if ("application/json".equals(responseContentType) || "text/plain".equals(responseContentType)) {
            try {
                logger.fine("Attempting to read error response of type " + responseContentType + " from " + queryUrl.toString());
                responseDataString = getStringFromStream(httpURLConnection.getErrorStream());
                logger.log(Level.INFO, "Error response was:" + responseDataString);
            } catch (final NoSuchElementException e) {
                // The error body was empty.
                logger.log(Level.WARNING, "Could not read error response of type " + responseContentType + " from " + queryUrl);
            }
        } else {
            logger.fine("Ignoring error response of unexpected content type " + responseContentType + " from " + queryUrl);
        }
        return new UnexpectedKairosDBResponseCodeException(responseCode, String.valueOf(httpURLConnection.getURL()), responseDataString);
    }

    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token. An empty stream has no token and throws NoSuchElementException, which the caller
     * catches. Closing the scanner also closes the stream.
     */
    private String getStringFromStream(final InputStream inputStream) {
        try (Scanner scanner = new Scanner(inputStream)) {
            scanner.useDelimiter("\\A");
            return scanner.next();
        }
    }

}
