package com.ibm.greenhat.metric.client.impl;

import java.io.IOException;

/**
 * Link to the metric service; data goes out as raw bytes and close carries a numeric close code.
 */
public interface Connector {

    /**
     * Closes the connection.
     *
     * @param code the close code to be used
     */
    void close(int code) throws IOException;

    /**
     *
     * @return true if connected to the metric service
     */
    boolean isOpen();

    /**
     * The bytes (binary) to be sent over the open connection.
     *
     * @param bytes the data to send
     * @throws IOException
     */
    void send(byte[] bytes) throws IOException;
}
