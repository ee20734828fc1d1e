/*
 * Replacement for the IMS Connect API for Java (its maker's package, not used here), written from
 * the 003_imsconnect samples alone: only the members they call. It talks to the IMS stand-in of
 * stubs/ims over TCP in a framing of its own, not IMS Connect's wire format.
 */
package com.ibm.ims.connect;

import com.ibm.ims.connect.impl.TmInteractionImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import javax.net.ssl.SSLSocketFactory;

public class Connection {
    private final String hostName;
    private final int portNumber;
    private final boolean useSsl;
    private String clientId;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    Connection(String hostName, int portNumber, boolean useSsl) {
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.useSsl = useSsl;
    }

    public void connect() throws ImsConnectApiException {
        ApiLoggingConfiguration.LOGGER.finer("connect " + hostName + ":" + portNumber);
        try {
            socket = useSsl ? SSLSocketFactory.getDefault().createSocket(hostName, portNumber)
                    : new Socket(hostName, portNumber);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            throw new ImsConnectApiException("Cannot connect to " + hostName + ":" + portNumber, e);
        }
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public TmInteraction createInteraction() {
        return new TmInteractionImpl(this);
    }

    public DataInputStream getInputStream() {
        return in;
    }

    public DataOutputStream getOutputStream() {
        return out;
    }

    /** Read timeout of the socket in milliseconds. */
    public void setTimeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    public void disconnect() throws ImsConnectApiException {
        ApiLoggingConfiguration.LOGGER.finer("disconnect " + hostName + ":" + portNumber);
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            throw new ImsConnectApiException("Cannot disconnect", e);
        }
    }
}
