package com.ibm.greenhat.metric.session;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Acknowledgement<I, O> {

    private final AtomicInteger sentAckNo = new AtomicInteger();
    private volatile int recvMsgNo;

    /** Let this class handle an inbound message. */
    public void handleInbound(final I msg) {
        recvMsgNo++;
    }

    /**
     * Let this class handle an outbound message. It updates the ackNo of the
     * message.
     */
    public void handleOutbound(final O msg) {
        final int m;
        // Read recvMsgNo once so the same value is stored as sent and passed on. Because getAndSet
        // is atomic, when concurrent outbound messages see the same new number, only one of them
        // carries the ack.
        if ((m = recvMsgNo) != sentAckNo.getAndSet(m)) {
            handleOutbound(msg, m);
        }
    }

    /**
     * A reconnect happened, update the ackNo of an outbound message. This is
     * different from #handleOutbound(), which will do nothing if the messages
     * are in order. #reconnect() will always update the ack in the message.
     */
    public void reconnect(final O msg) {
        // Leaves sentAckNo unchanged, so a later handleOutbound still compares against the last
        // ack sent in order.
        handleOutbound(msg, recvMsgNo);
    }

    /** Update the ackNo. */
    protected void handleOutbound(final O msg, final int ackNo) {
    }

    public int recvMsgNo() {
        return recvMsgNo;
    }

    /**
     * Reset the received message no.
     *
     * <p>
     * #recvMsgNo has the last msgNo we have seen; #sentAckNo has
     * recvMsgNo - 1, so that we will update the ack in the next outbound
     * message.
     */
    protected void reset(int recvMsgNo) {
        this.recvMsgNo = recvMsgNo;
        this.sentAckNo.set(recvMsgNo - 1);
    }

}
