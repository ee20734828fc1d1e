/*
 * Holds the state of one websocket client connection. This is the aliases, metrics and trackers
 * the client has declared, keyed by their protocol ids, plus the acknowledgement counter, the
 * reconnect token and at most one pending scheduled task. The endpoint resolves incoming data
 * against these maps and passes every inbound and outbound message through the acknowledgement
 * object. On a reset it clears the declarations. A challenge nonce carried by an inbound message
 * is signed and returned on the next outbound acknowledgement.
 */
package com.ibm.greenhat.metric.server;

import com.google.protobuf.ByteString;
import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.metric.server.alias.Alias;
import com.ibm.greenhat.metric.server.metric.Metric;
import com.ibm.greenhat.metric.server.util.StrictHashMap;
import com.ibm.greenhat.metric.session.Acknowledgement;
import com.ibm.greenhat.quota.security.Secure;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

class ClientSession {

    /**
     * Extends the inherited acknowledgement handling so that a challenge nonce seen on an inbound
     * message is answered once, on the next outbound message.
     */
    static final class MyAcknowledgement extends Acknowledgement<Bits.ClientMessage, Bits.ServerMessage.Builder> {
        private transient byte[] nonce;
        @Override
        public void handleInbound(Bits.ClientMessage in) {
            super.handleInbound(in);
            if(in.hasChallengeNonce()) {
                nonce = in.getChallengeNonce().toByteArray();
            }
        }
        
        @Override
        protected void handleOutbound(Bits.ServerMessage.Builder out, final int ackNum) {
            out.setAcknowledge(ackNum);
            if(nonce != null) {
                out.setChallengeSigned(ByteString.copyFrom(Secure.sign(nonce)));
                // Clearing after signing means each nonce is answered on one reply only; later
                // replies carry no signature until a new nonce arrives.
                nonce = null;
            }
        }
        
        @Override
        protected void reset(int recvMsgNo) {
            super.reset(recvMsgNo);
            // A reset drops any pending nonce so it is not signed into a message of the restarted
            // sequence.
            nonce = null;
        }
    }
    private final MyAcknowledgement ack = new MyAcknowledgement();
    private final Map<Integer, Alias> alias = new StrictHashMap<>();
    /**
     * Holds at most one pending task; schedule swaps it atomically, so a close and a resume do not
     * lose track of which task is current.
     */
    private final AtomicReference<ScheduledFuture<?>> schedule = new AtomicReference<>();
    /**
     * Null when built with the no-arg constructor; trackers launched without an alias id fall back
     * to this value.
     */
    private final Alias defaultAlias ;
    private final Map<Integer, Metric<String>> metric = new StrictHashMap<>();
    /**
     * Set by initialMessage and nulled by clear or by a resume; null makes the next reply count as
     * the first. It is volatile because the endpoint reads it while handling other connections.
     */
    volatile String reconnectToken;
    private final Map<Integer, Tracker<String>> tracker = new StrictHashMap<>();
    /**
     * Lower bound, in ms, for the base time of the next data batch; the endpoint raises it after
     * each batch that contained points.
     */
    long earliestLocalTime = 0;

    public ClientSession() {
        this(null);
    }
    ClientSession(Alias defaultAlias) {
        this.defaultAlias = defaultAlias;
    }
    
    void addAlias(Bits.Alias key, Alias value) {
        alias.put(key.getId(), value);
    }
    void addMetric(Bits.Metric key, Metric<String> value) {
        metric.put(key.getId(), value);
    }
    void addTracker(Bits.Tracker key, Tracker<String> value) {
        tracker.put(key.getId(), value);
    }
    Alias getAlias(Bits.Tracker tracker) {
        return alias.get(tracker.getAliasId());
    }
    public Alias getDefaultAlias() {
        return defaultAlias;
    }
    Metric<String> getMetric(Bits.Point key) {
        return metric.get(key.getMetricId());
    }
    Tracker<String> getTracker(Bits.Data key) {
        return tracker.get(key.getTrackerId());
    }
    public void handleAcknowledgement(Bits.ClientMessage msg) {
        ack.handleInbound(msg);
    }
    public void handleAcknowledgement(Bits.ServerMessage.Builder b) {
        ack.handleOutbound(b);
    }
    public void initialMessage(Bits.ServerMessage.Builder reply) {
        // Generates a fresh random token and both stores it and puts it in the reply, which is
        // what makes isFirstReply return false afterwards.
        reply.setReconnectToken(reconnectToken = UUID.randomUUID().toString());
    }
    public boolean isFirstReply() {
        if (reconnectToken == null) {
            return true;
        }
        return false;
    }
    public Tracker<String> removeTracker(int trackerId) {
        return tracker.remove(trackerId);
    }
    public boolean cancelScheduled() {
        return schedule(null);
    }
    /**
     * Replaces the pending task with update and returns true if the previous task is out of the
     * way: none existed, cancel succeeded, or it was already cancelled. False means the previous
     * task could not be cancelled, such as one that has already completed.
     */
    public boolean schedule(ScheduledFuture<?> update) {
        ScheduledFuture<?> previous = schedule.getAndSet(update);
        if (previous == null) {
            return true;
        }
        if (previous.cancel(false) || previous.isCancelled()) {
             return true;
        }
        return false;
    }
    public void setAckNo(int recvMsgNo) {
        ack.reset(recvMsgNo);
    }
    public void clear() {
        // Resets the acknowledgement to 0 and forgets the token and all declarations; the default
        // alias, earliestLocalTime and any scheduled task are kept.
        setAckNo(0);
        reconnectToken = null;
        alias.clear();
        metric.clear();
        tracker.clear();
    }
    protected Collection<Tracker<String>> getTrackers() {
        // A read-only view that still reflects later additions and removals in the tracker map.
        return Collections.unmodifiableCollection(tracker.values());
    }
    public int recvMsgNo() {
        return ack.recvMsgNo();
    }
}
