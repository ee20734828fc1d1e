/*
 * Replacement for the IMS Connect API for Java (its maker's package, not used here), written from
 * the 003_imsconnect samples alone: only the members they call. It talks to the IMS stand-in of
 * stubs/ims over TCP in a framing of its own, not IMS Connect's wire format.
 */
package com.ibm.ims.connect;

import java.io.UnsupportedEncodingException;

/** The segments an interaction sends. */
public class InputMessage {
    private final TmInteraction interaction;
    private byte[][] segments = new byte[0][];

    public InputMessage(TmInteraction interaction) {
        this.interaction = interaction;
    }

    public void setInputMessageData(byte[] data) {
        segments = new byte[][] {data};
    }

    public void setInputMessageData(byte[][] data) {
        segments = data;
    }

    /** The text in the interaction's codepage, as one segment. */
    public void setInputMessageData(String data) throws UnsupportedEncodingException {
        setInputMessageData(data.getBytes(interaction.getImsConnectCodepage()));
    }

    /**
     * The segments as sent: as given when they include LLZZ and trancode, otherwise each with its
     * LLZZ added and the first with the trancode, when there is one, after it.
     */
    public byte[][] getSegments() throws UnsupportedEncodingException {
        if (interaction.isInputMessageDataSegmentsIncludeLlzzAndTrancode()) {
            return segments;
        }
        String trancode = interaction.getTrancode();
        byte[] trancodeBytes = trancode == null ? new byte[0] : trancode.getBytes(interaction.getImsConnectCodepage());
        byte[][] sent = new byte[segments.length][];
        for (int i = 0; i < segments.length; i++) {
            int prefix = 4 + (i == 0 ? trancodeBytes.length : 0);
            sent[i] = new byte[prefix + segments[i].length];
            sent[i][0] = (byte) (sent[i].length >> 8);
            sent[i][1] = (byte) sent[i].length;
            System.arraycopy(trancodeBytes, 0, sent[i], 4, prefix - 4);
            System.arraycopy(segments[i], 0, sent[i], prefix, segments[i].length);
        }
        return sent;
    }
}
