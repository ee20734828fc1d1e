/*
 * Replacement for the IMS Connect API for Java (its maker's package, not used here), written from
 * the 003_imsconnect samples alone: only the members they call. It talks to the IMS stand-in of
 * stubs/ims over TCP in a framing of its own, not IMS Connect's wire format.
 */
package com.ibm.ims.connect;

public class ImsConnectApiException extends Exception {
    public ImsConnectApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
