/*
 * Replacement for the IMS Connect API for Java (its maker's package, not used here), written from
 * the 003_imsconnect samples alone: only the members they call. It talks to the IMS stand-in of
 * stubs/ims over TCP in a framing of its own, not IMS Connect's wire format.
 */
package com.ibm.ims.connect;

/** One kind of exchange with IMS through IMS Connect, run by execute. */
public interface TmInteraction {
    void setImsDatastoreName(String name);

    void setImsConnectTimeout(int millis);

    void setInteractionTimeout(int millis);

    void setTrancode(String trancode);

    String getTrancode();

    /** SENDRECV, TYPE2CMD, RESUMETPIPE, ACK, SENDONLYCALLOUTRESPONSE. */
    void setInteractionTypeDescription(String type);

    void setImsConnectCodepage(String codepage);

    String getImsConnectCodepage();

    void setCommitMode(byte commitMode);

    /** 0: the API acknowledges output itself, 1: the client sends the ACK or NAK. */
    void setAckNakProvider(byte provider);

    void setInputMessageDataSegmentsIncludeLlzzAndTrancode(boolean include);

    boolean isInputMessageDataSegmentsIncludeLlzzAndTrancode();

    void setImsConnectUserMessageExitIdentifier(String identifier);

    void setResumeTpipeProcessing(int processing);

    void setResumeTpipeRetrievalType(byte type);

    void setResumeTpipeAlternateClientId(String clientId);

    InputMessage getInputMessage();

    OutputMessage getOutputMessage();

    void execute() throws ImsConnectApiException;

    boolean isAckNakNeeded();

    boolean isAsyncOutputAvailable();

    boolean isInConversation();

    int getImsConnectReturnCode();

    int getImsConnectReasonCode();

    int getOtmaSenseCode();
}
