/*
 * Replacement for the IMS Connect API for Java (its maker's package, not used here), written from
 * the 003_imsconnect samples alone: only the members they call. It talks to the IMS stand-in of
 * stubs/ims over TCP in a framing of its own, not IMS Connect's wire format.
 */
package com.ibm.ims.connect;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/** What an interaction received: IMS Connect, RACF and OTMA codes, flags and data segments. */
public class OutputMessage {
    private final String codepage;
    private int imsConnectReturnCode;
    private int imsConnectReasonCode;
    private int racfReturnCode;
    private int otmaSenseCode;
    private int otmaReasonCode;
    private boolean ackNakNeeded;
    private boolean asyncOutputAvailable;
    private boolean inConversation;
    private byte[][] segments = new byte[0][];

    /** The output of an interaction that received nothing. */
    public OutputMessage(String codepage) {
        this.codepage = codepage;
    }

    /** Reads a response of the IMS stand-in: five codes, three flags, then the data segments. */
    public OutputMessage(DataInputStream in, String codepage) throws IOException {
        this(codepage);
        imsConnectReturnCode = in.readInt();
        imsConnectReasonCode = in.readInt();
        racfReturnCode = in.readInt();
        otmaSenseCode = in.readInt();
        otmaReasonCode = in.readInt();
        ackNakNeeded = in.readBoolean();
        asyncOutputAvailable = in.readBoolean();
        inConversation = in.readBoolean();
        segments = new byte[in.readInt()][];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = in.readNBytes(in.readInt());
        }
    }

    public byte[] getDataAsByteArray() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] segment : segments) {
            data.writeBytes(segment);
        }
        return data.toByteArray();
    }

    public String getDataAsString() throws UnsupportedEncodingException {
        return new String(getDataAsByteArray(), codepage);
    }

    public byte[][] getDataAsArrayOfByteArrays() {
        return segments;
    }

    public Type2CmdResponse getType2CommandResponse() throws UnsupportedEncodingException {
        return new Type2CmdResponse(getDataAsString());
    }

    public int getImsConnectReturnCode() {
        return imsConnectReturnCode;
    }

    public int getImsConnectReasonCode() {
        return imsConnectReasonCode;
    }

    public int getRacfReturnCode() {
        return racfReturnCode;
    }

    public String getRacfReturnCodeString() {
        return racfReturnCode == 0 ? "no RACF error" : "RACF check failed";
    }

    public int getOtmaSenseCode() {
        return otmaSenseCode;
    }

    public int getOtmaReasonCode() {
        return otmaReasonCode;
    }

    public boolean isAckNakNeeded() {
        return ackNakNeeded;
    }

    public boolean isAsyncOutputAvailable() {
        return asyncOutputAvailable;
    }

    public boolean isInConversation() {
        return inConversation;
    }
}
