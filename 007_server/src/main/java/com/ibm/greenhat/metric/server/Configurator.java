package com.ibm.greenhat.metric.server;

import javax.websocket.server.ServerEndpointConfig;

/**
 * Hands every connection the same endpoint, so that a client's session closed on one socket can
 * be resumed on the next.
 */
public class Configurator extends ServerEndpointConfig.Configurator {

    private volatile WebSocketEndpointV1 endpoint;

    @Override
    public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
        if (endpoint == null) {
            synchronized (this) {
                if (endpoint == null) {
                    endpoint = new WebSocketEndpointV1();
                }
            }
        }
        return endpointClass.cast(endpoint);
    }
}
