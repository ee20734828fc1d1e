/*
 * Replacement for the IMS Connect API for Java (its maker's package, not used here), written from
 * the 003_imsconnect samples alone: only the members they call. It talks to the IMS stand-in of
 * stubs/ims over TCP in a framing of its own, not IMS Connect's wire format.
 */
package com.ibm.ims.connect.impl;

import com.ibm.ims.connect.Connection;
import com.ibm.ims.connect.ImsConnectApiException;
import com.ibm.ims.connect.InputMessage;
import com.ibm.ims.connect.OutputMessage;
import com.ibm.ims.connect.TmInteraction;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Runs one request and answer over the connection's socket: execute writes the settings and input
 * segments in this program's own framing, then replaces the output message with what comes back,
 * and the status getters read from that output. The IMS Connect timeout, the user message exit
 * identifier and the resume-tpipe processing and retrieval type are only stored here and never
 * sent. The IMS Connect API for Java instead puts them in the request header it sends to IMS
 * Connect.
 */
public class TmInteractionImpl implements TmInteraction {
    private static final Logger LOGGER = Logger.getLogger("com.ibm.ims.connect");
    private final Connection connection;
    private final InputMessage inputMessage = new InputMessage(this);
    private OutputMessage outputMessage;
    private String imsDatastoreName = "";
    private int imsConnectTimeout;
    private int interactionTimeout;
    private String trancode;
    private String interactionTypeDescription = "SENDRECV";
    private String imsConnectCodepage = "cp037";
    private byte commitMode;
    private byte ackNakProvider;
    private boolean inputMessageDataSegmentsIncludeLlzzAndTrancode = true;
    private String imsConnectUserMessageExitIdentifier;
    private int resumeTpipeProcessing;
    private byte resumeTpipeRetrievalType;
    private String resumeTpipeAlternateClientId = "";

    public TmInteractionImpl(Connection connection) {
        this.connection = connection;
        outputMessage = new OutputMessage(imsConnectCodepage);
    }

    /**
     * Sends the interaction type, datastore, client ids, codepage, ACK/NAK provider, commit mode and
     * the input segments, and reads the output; connects the connection first when it is not.
     */
    @Override
    public void execute() throws ImsConnectApiException {
        LOGGER.finer("execute " + interactionTypeDescription + " on " + imsDatastoreName);
        outputMessage = new OutputMessage(imsConnectCodepage);
        if (!connection.isConnected()) {
            connection.connect();
        }
        try {
            connection.setTimeout(interactionTimeout);
            DataOutputStream out = connection.getOutputStream();
            out.writeUTF(interactionTypeDescription);
            out.writeUTF(imsDatastoreName);
            out.writeUTF(connection.getClientId() == null ? "" : connection.getClientId());
            out.writeUTF(resumeTpipeAlternateClientId);
            out.writeUTF(imsConnectCodepage);
            out.writeByte(ackNakProvider);
            out.writeByte(commitMode);
            byte[][] segments = inputMessage.getSegments();
            out.writeInt(segments.length);
            for (byte[] segment : segments) {
                out.writeInt(segment.length);
                out.write(segment);
            }
            out.flush();
            outputMessage = new OutputMessage(connection.getInputStream(), imsConnectCodepage);
        } catch (IOException e) {
            throw new ImsConnectApiException(interactionTypeDescription + " interaction failed: " + e, e);
        }
        LOGGER.finer("return code " + outputMessage.getImsConnectReturnCode() + ", reason code " + outputMessage.getImsConnectReasonCode());
    }

    @Override
    public void setImsDatastoreName(String name) {
        imsDatastoreName = name;
    }

    @Override
    public void setImsConnectTimeout(int millis) {
        imsConnectTimeout = millis;
    }

    @Override
    public void setInteractionTimeout(int millis) {
        interactionTimeout = millis;
    }

    @Override
    public void setTrancode(String trancode) {
        this.trancode = trancode;
    }

    @Override
    public String getTrancode() {
        return trancode;
    }

    @Override
    public void setInteractionTypeDescription(String type) {
        interactionTypeDescription = type;
    }

    @Override
    public void setImsConnectCodepage(String codepage) {
        imsConnectCodepage = codepage;
    }

    @Override
    public String getImsConnectCodepage() {
        return imsConnectCodepage;
    }

    @Override
    public void setCommitMode(byte commitMode) {
        this.commitMode = commitMode;
    }

    @Override
    public void setAckNakProvider(byte provider) {
        ackNakProvider = provider;
    }

    @Override
    public void setInputMessageDataSegmentsIncludeLlzzAndTrancode(boolean include) {
        inputMessageDataSegmentsIncludeLlzzAndTrancode = include;
    }

    @Override
    public boolean isInputMessageDataSegmentsIncludeLlzzAndTrancode() {
        return inputMessageDataSegmentsIncludeLlzzAndTrancode;
    }

    @Override
    public void setImsConnectUserMessageExitIdentifier(String identifier) {
        imsConnectUserMessageExitIdentifier = identifier;
    }

    @Override
    public void setResumeTpipeProcessing(int processing) {
        resumeTpipeProcessing = processing;
    }

    @Override
    public void setResumeTpipeRetrievalType(byte type) {
        resumeTpipeRetrievalType = type;
    }

    @Override
    public void setResumeTpipeAlternateClientId(String clientId) {
        resumeTpipeAlternateClientId = clientId;
    }

    @Override
    public InputMessage getInputMessage() {
        return inputMessage;
    }

    @Override
    public OutputMessage getOutputMessage() {
        return outputMessage;
    }

    @Override
    public boolean isAckNakNeeded() {
        return outputMessage.isAckNakNeeded();
    }

    @Override
    public boolean isAsyncOutputAvailable() {
        return outputMessage.isAsyncOutputAvailable();
    }

    @Override
    public boolean isInConversation() {
        return outputMessage.isInConversation();
    }

    @Override
    public int getImsConnectReturnCode() {
        return outputMessage.getImsConnectReturnCode();
    }

    @Override
    public int getImsConnectReasonCode() {
        return outputMessage.getImsConnectReasonCode();
    }

    @Override
    public int getOtmaSenseCode() {
        return outputMessage.getOtmaSenseCode();
    }
}
