/*
 * Drives Acknowledgement through a Recording subclass whose outbound hook appends the ack number
 * to a list, so an empty list means the outbound message carried no ack. The tests fix when an ack
 * is carried: once per new inbound number, on every reconnect, and after reset.
 */
package com.ibm.greenhat.metric.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AcknowledgementTest {

    /** Records the ack number each outbound message is given. */
    static class Recording extends Acknowledgement<String, List<Integer>> {
        @Override
        protected void handleOutbound(List<Integer> msg, int ackNo) {
            msg.add(ackNo);
        }
    }

    private static List<Integer> send(Recording ack) {
        List<Integer> msg = new ArrayList<>();
        ack.handleOutbound(msg);
        return msg;
    }

    @Test
    void ackIsCarriedOncePerNewInboundNumber() {
        Recording ack = new Recording();
        // With nothing received yet, the first send carries no ack.
        assertEquals(List.of(), send(ack));
        ack.handleInbound("a");
        ack.handleInbound("b");
        // Two inbound messages make the received number 2, which the next send carries once.
        assertEquals(List.of(2), send(ack));
        assertEquals(List.of(), send(ack));
        ack.handleInbound("c");
        assertEquals(List.of(3), send(ack));
    }

    @Test
    void reconnectAlwaysCarriesTheAck() {
        Recording ack = new Recording();
        ack.handleInbound("a");
        send(ack);
        List<Integer> msg = new ArrayList<>();
        ack.reconnect(msg);
        assertEquals(List.of(1), msg);
        assertEquals(List.of(), send(ack));
    }

    @Test
    void resetMakesTheNextOutboundCarryTheNewNumber() {
        Recording ack = new Recording();
        ack.handleInbound("a");
        send(ack);
        ack.reset(0);
        assertEquals(0, ack.recvMsgNo());
        assertEquals(List.of(0), send(ack));
    }
}
