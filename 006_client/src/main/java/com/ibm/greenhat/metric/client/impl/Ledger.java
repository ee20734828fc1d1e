package com.ibm.greenhat.metric.client.impl;

import static com.ibm.greenhat.metric.client.impl.Ledger.Mode.BLOCKED;
import static com.ibm.greenhat.metric.client.impl.Ledger.Mode.RECONNECT;
import static com.ibm.greenhat.metric.client.impl.Ledger.Mode.RESEND;
import static com.ibm.greenhat.metric.client.impl.Ledger.Mode.SEND;
import static com.ibm.greenhat.metric.comms.Bits.Action.RESET;
import static com.ibm.greenhat.metric.comms.Bits.Action.RESUME;

import com.google.protobuf.ByteString;
import com.ibm.greenhat.metric.client.util.Numbered;
import com.ibm.greenhat.metric.client.util.NumberingFactory;
import com.ibm.greenhat.metric.client.util.Visitor;
import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.metric.comms.Bits.Action;
import com.ibm.greenhat.metric.comms.Bits.ClientConnection;
import com.ibm.greenhat.metric.comms.Bits.ClientMessage;
import com.ibm.greenhat.metric.comms.Bits.ServerConnection;
import com.ibm.greenhat.metric.comms.Bits.ServerMessage;
import com.ibm.greenhat.metric.session.Acknowledgement;
import com.ibm.greenhat.quota.security.Secure;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicReference;

/* package */abstract class Ledger extends Acknowledgement<Bits.ServerMessage, Bits.ClientMessage.Builder> {

    /* package */enum Mode {
        /**
         * In this mode close or reconnect has been requested. At this point no more messages can be
         * sent.
         */
        BLOCKED,
        /**
         * In this mode a reconnect with the server is pending.
         */
        RECONNECT,
        /**
         * In this mode we are ready to send previous data to the server.
         */
        RESEND,
        /**
         * In this mode we are sending new data to the server.
         */
        SEND
    }

    /**
     * Adds a fresh nonce for the server to sign.
     *
     * @param b the message to challenge with
     */
    private static void handleChallenge(ClientMessage.Builder b) {
        b.setChallengeNonce(ByteString.copyFrom(Secure.nonce()));
    }

    /**
     * Provide synchronization to ensure only one suspend/reconnect occurs at a time, makes sure no work
     * thinks its sending data while its reconnecting
     */

    private final AtomicReference<Mode> mode = new AtomicReference<Mode>(SEND);

    /**
     * Built messages in send order, held with their number and send time until the server
     * acknowledges them.
     */
    private final LinkedBlockingDeque<Numbered<ClientMessage>> msgs = new LinkedBlockingDeque<Numbered<ClientMessage>>();

    private final NumberingFactory<ClientMessage> numbering = new NumberingFactory<ClientMessage>();

    private volatile String reconnectToken;

    /**
     * Set by the first challenge; only reset(0) clears it, so a stream carries one challenge until
     * it starts over.
     */
    private volatile boolean challenged;

    public ClientMessage build(ClientMessage.Builder out, long now) {
        // handleOutbound runs before build so whatever it sets is part of the queued message.
        handleOutbound(out);

        ClientMessage msg = out.build();
        // Every built message is queued, including reconnect and reset requests.
        msgs.addLast(numbering.next(msg, now));
        return msg;
    }

    public void challenge(Bits.ClientMessage.Builder out) {
        if (!challenged) {
            challenged = true;
            handleChallenge(out);
        }
    }

    public Mode getMode() {
        // Reading the mode also advances it: RECONNECT becomes BLOCKED and RESEND becomes SEND,
        // and the mode read before the change is returned so the caller can act on it.
        Mode initial = mode.get();
        switch (initial) {
        case RECONNECT:
            mode.compareAndSet(initial, BLOCKED);
            break;
        case RESEND:
            mode.compareAndSet(initial, SEND);
            break;
        default:
            break;
        }
        return initial;
    }

    void handleChallenge(ClientMessage msg, ServerMessage recv) {
        // Only messages that carried a nonce are checked; a missing or non-matching signature
        // calls handleSignFailure.
        if (msg.hasChallengeNonce()) {
            if (recv.hasChallengeSigned() && Secure.isSecure(msg.getChallengeNonce().toByteArray(), recv.getChallengeSigned().toByteArray())) {
                // All fine
            } else {
                handleSignFailure();
            }
        }
    }

    @Override
    public void handleInbound(final ServerMessage msg) {
        super.handleInbound(msg);
        // While blocked, a connection reply answers the reconnect or reset request, which was the
        // last message built.
        if (msg.hasConnection() && BLOCKED == mode.get()) {
            // Last message is assumed to be reconnect
            Numbered<ClientMessage> reconnectMessage = msgs.removeLast();
            handleChallenge(reconnectMessage.item, msg);
            ServerConnection connection = msg.getConnection();
            Action action = connection.getAction();
            if (action == RESUME) {
                // Clears one number short of where a plain acknowledgement clears; RESEND makes
                // the next getMode report it so the rest is resent.
                Numbered.clearTo(msgs, msg.getAcknowledge() - 1);
                mode.compareAndSet(BLOCKED, RESEND);
            } else if (action == RESET) {
                // Numbering restarts after the reconnect exchange; the challenge flag stays set
                // since only zero clears it.
                reset(1);
            }
            // Flushes whatever action the server chose, not only RESUME and RESET.
            submitFlush();
        } else if (msg.hasAcknowledge()) {
            // Each acknowledged message has its challenge, if any, checked against this reply.
            Numbered.clearTo(msgs, msg.getAcknowledge(), new Visitor<Numbered<ClientMessage>>() {

                @Override
                public void visit(Numbered<ClientMessage> t) {
                    Ledger.this.handleChallenge(t.item, msg);
                }
            });
        }
        // Checked after the reset above, so a token in the same reply survives the reset clearing
        // it.
        if (msg.hasReconnectToken()) {
            reconnectToken = msg.getReconnectToken();
        }
    }

    protected abstract void handleReset();

    public void handleSessionClosed() {
        if (reconnectToken != null) {
            // Reconnect token from server is available. Reconnect is possible.
            mode.set(RECONNECT);
        } else {
            // Without a reconnect token the stream has to start over.
            reset(0);
        }
    }

    protected abstract void handleSignFailure();

    @Override
    public void reconnect(Bits.ClientMessage.Builder msg) {
        super.reconnect(msg);
        // A stream that was challenged is challenged again on reconnect.
        if (challenged) {
            handleChallenge(msg);
        }
        // Earliest resendable message is the oldest unacknowledged one, left out when nothing is
        // pending.
        ClientConnection.Builder connect = ClientConnection.newBuilder().setAction(RESUME).setReconnectToken(reconnectToken);
        Numbered<ClientMessage> sent = msgs.peekFirst();
        if (sent != null) {
            connect.setEarliestResendableMessage(sent.num);
        }
        msg.setConnection(connect);
    }

    public void reset(ClientMessage.Builder msg) {
        // Blocking stops sending until the server's connection reply; handleInbound treats the
        // last built message as this request.
        mode.set(Mode.BLOCKED);

        // Ask the server to reset the stream.
        msg.setConnection(ClientConnection.newBuilder().setAction(RESET));
    }

    public Iterable<ClientMessage> resend(long now) {
        List<ClientMessage> results = new ArrayList<ClientMessage>(msgs.size());
        List<Numbered<ClientMessage>> requeue = new ArrayList<Numbered<ClientMessage>>(msgs.size());
        // All pending messages are drained and rebuilt through build, which queues the copies
        // again.
        msgs.drainTo(requeue);
        // Reuse the numbers of the drained messages so they can be resent
        numbering.decrement(requeue.size());
        for (Numbered<ClientMessage> msg : requeue) {
            ClientMessage.Builder t = ClientMessage.newBuilder(msg.item);
            t.setRetransmission(true);
            // The copy is flagged as a retransmission and drops any connection request, so a
            // reconnect or reset is not repeated.
            t.clearConnection();
            // Age is time since the original send, e.g. sent at 2000 ms and resent at 2600 ms
            // gives 600.
            resendTransform(t, now - msg.now);
            results.add(build(t, now));
        }
        return results;
    }

    protected abstract void resendTransform(ClientMessage.Builder t, long age);

    @Override
    protected void reset(int numOfMessageExchanges) {
        super.reset(numOfMessageExchanges);
        handleReset();
        // Zero means a full restart, which also forgets the challenge; any count leaves the mode
        // SEND with an empty queue and no token.
        if (numOfMessageExchanges == 0) {
            challenged = false;
        }
        reconnectToken = null;
        msgs.clear();
        numbering.set(numOfMessageExchanges);
        mode.set(SEND);
    }

    protected abstract void submitFlush();

}
