/*
 * Turns a server base URI into the versioned WebSocket endpoint the client connects to. http and
 * https become ws and wss, and any other scheme is rejected. The version segment is then appended
 * to the path, and the query is kept.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.nls.GHMessages;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Arrays;

public class ServerEndpoint {

    private static final String HTTP_SCHEME = "http"; //$NON-NLS-1$
    private static final String QUERY_STRING_SEPERATOR = "?"; //$NON-NLS-1$
    private static final String SCHEMA_SEPERATOR = ":"; //$NON-NLS-1$
    private static final String URL_PATH_SEPERATOR = "/"; //$NON-NLS-1$
    static final String VERSION_PATH = "v1"; //$NON-NLS-1$
    private static final String WS_SCHEME = "ws"; //$NON-NLS-1$
    private static final String WSS_SCHEME = "wss"; //$NON-NLS-1$

    public static URI resolve(URI base) throws IllegalArgumentException {
        return resolve(base, VERSION_PATH);
    }

    private static URI resolve(final URI base, final String version) throws IllegalArgumentException {
        if (base == null) {
            throw new IllegalArgumentException("base cannot be null"); //$NON-NLS-1$
        }

        // base-uri is just the host:port, add full path as required!
        URI normalized = base;
        if (normalized.getScheme() != null && normalized.getScheme().startsWith(HTTP_SCHEME)) {
            try {
                // Only the scheme prefix is swapped: "https" becomes "ws" plus "s", giving "wss".
                normalized = new URI(WS_SCHEME + normalized.getScheme().substring(HTTP_SCHEME.length())
                        + SCHEMA_SEPERATOR + normalized.getRawSchemeSpecificPart());
            } catch (URISyntaxException e) {
                throw new AssertionError(e); // Should never happen
            }
        }

        // A base with no scheme also fails here, because the list does not contain null.
        if (!Arrays.asList(WS_SCHEME, WSS_SCHEME).contains(normalized.getScheme())) {
            throw new IllegalArgumentException(
                    MessageFormat.format(GHMessages.getString("ServerEndpoint.0"), normalized)); //$NON-NLS-1$
        }

        String path = normalized.getPath();
        if (path == null) {
            path = URL_PATH_SEPERATOR + version;
        } else if (path.endsWith(URL_PATH_SEPERATOR)) {
            path += version;
        } else {
            path += URL_PATH_SEPERATOR + version;
        }
        String query = normalized.getRawQuery();
        if (query != null) {
            // The query is re-added because resolving a path string takes the query from that
            // string, not from the base. The fragment is not carried over.
            path += QUERY_STRING_SEPERATOR + query;
        }

        return normalized.resolve(path);
    }

}
