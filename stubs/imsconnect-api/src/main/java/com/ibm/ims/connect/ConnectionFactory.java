/*
 * Replacement for the IMS Connect API for Java (its maker's package, not used here), written from
 * the 003_imsconnect samples alone: only the members they call. It talks to the IMS stand-in of
 * stubs/ims over TCP in a framing of its own, not IMS Connect's wire format.
 */
package com.ibm.ims.connect;

public class ConnectionFactory {
    private String hostName;
    private int portNumber;
    private String clientId;
    private boolean useSslConnection;

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setUseSslConnection(boolean useSslConnection) {
        this.useSslConnection = useSslConnection;
    }

    /** A connection to the host and port; it opens its socket on connect. */
    public Connection getConnection() {
        Connection connection = new Connection(hostName, portNumber, useSslConnection);
        connection.setClientId(clientId);
        return connection;
    }
}
