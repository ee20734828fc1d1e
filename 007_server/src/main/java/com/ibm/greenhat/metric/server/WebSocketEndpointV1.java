/*
 * Serves the v1 websocket protocol. Each binary frame is parsed as a client message, applied to
 * the connection's ClientSession, and answered with one server message built in the same call.
 * Within a message the steps run in order: acknowledgement, connection resume or reset, metric
 * declarations, aliases, trackers (binding quota for capped ones), data points (stored and charged
 * against quota), tracker terminations, and lease reporting for each quota handle touched. A
 * closed session holding a reconnect token is parked in awolSessions for 15 minutes so a new
 * connection can resume it. If not resumed, its quota is released as AWOL spend; errors and other
 * closes refund at once.
 */
package com.ibm.greenhat.metric.server;

import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.metric.server.alias.Alias;
import com.ibm.greenhat.metric.server.alias.AliasStore;
import com.ibm.greenhat.metric.server.kairosdb.KairosDBClientImpl;
import com.ibm.greenhat.metric.server.metric.KairosDbStore;
import com.ibm.greenhat.metric.server.metric.Metric;
import com.ibm.greenhat.metric.server.metric.MetricStore;
import com.ibm.greenhat.metric.server.quota.QuotaHandle;
import com.ibm.greenhat.metric.server.quota.QuotaStore;
import com.ibm.greenhat.metric.session.ApplicationCloseCodes;
import com.ibm.greenhat.quota.PriceModel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value = "/v1", configurator = Configurator.class)
public class WebSocketEndpointV1  {
    
    private final AliasStore aliasStore;
    /**
     * Closed connections that may still be resumed, keyed by reconnect token; entries leave
     * through resumeData or through the 15-minute expiry task scheduled in onClose.
     */
    private final Map<String, ClientSession> awolSessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor ;
    private final MetricStore<String, ?> metricStore;
    final QuotaStore<?> quotaStore;
    /**
     * Read once from JNDI at construction; 300 when the name is not bound.
     */
    private final int maxReportingIntervalInSeconds;
    
    /**
     * The state lives in the websocket session's user properties under the ClientSession class
     * name; it is null after resumeData has moved it to another connection.
     */
    protected ClientSession getData(Session session) {
        return (ClientSession) session.getUserProperties().get(ClientSession.class.getName()) ;
    }
    /**
     * Registers every alias in the launch under its id, each built from the whole message and its
     * entry.
     */
    private static void handleAlias(ClientSession data, Bits.ClientMessage msg, Bits.Launch l) {
        if(l.getAliasCount() > 0) { // create any new alias'
            for(Bits.Alias entry: l.getAliasList()) {
                data.addAlias(entry, Alias.newAlias(msg, entry));
            }
        }
    }
    /**
     * Charges a capped metric's long value to the quota of the tracker's alias and records the
     * handle in spent so its lease is reported at the end of the message. A capped point whose
     * alias has no handle terminates the tracker with REQUIRED_ALIAS, but the caller still stores
     * the point. Uncapped metrics and double values are never charged.
     */
    protected static <Q extends QuotaHandle> void handleAmountUsed(QuotaStore<Q> quotaStore, Bits.ServerMessage.Builder reply, Map<? super Alias, ? super Q> spent, Tracker<String> tracker, Bits.Point point, Metric<String> metric, boolean retransmission) {
        if(metric.isCapped()) {
            Alias alias = tracker.getAlias();
            Q handle = quotaStore.getQuotaHandle(alias);
            if(handle == null) {
                Tracker.terminate(reply, tracker.id, Bits.Reason.REQUIRED_ALIAS);
            } else {
                if(point.hasLongValue()) {
                    spent.put(alias, handle);
                    // toIntExact throws for values outside the int range; the exception leaves
                    // onMessage, so that message gets no reply.
                    handle.spend(toIntExact(point.getLongValue()), retransmission);
                }
            }
        }
    }
    /**
     * Converts client-relative times to server time. base is the later of now and
     * earliestLocalTime plus the largest offset, and each point is stamped base minus its data
     * offset minus its point offset. Example: now 10000, earliestLocalTime 0, largest offset 500
     * gives base 10000, and a point with data offset 300 and point offset 200 lands at 9500.
     * Adding the largest offset keeps the oldest point at or after earliestLocalTime, so
     * successive messages do not overlap.
     */
    private static <T, Q extends QuotaHandle> void handleDataPoints(QuotaStore<Q> quotaStore, MetricStore<String, T> store, Bits.ServerMessage.Builder reply, Map<? super Alias, ? super Q> spent, ClientSession data, final long now, Bits.ClientMessage msg)
            throws IOException {
        if(msg.getDataCount() > 0) { // add data points
            T batch = store.newBatch(msg.getDataCount());
            long base = Math.max(now, data.earliestLocalTime + getMaxOffset(msg.getDataList()));
            boolean hasPoint = false;
            for(Bits.Data u:msg.getDataList()) {
                long baseOffset = base - u.getTimeOffsetInMs();
                Tracker<String> tracker = data.getTracker(u);
                for(Bits.Point point : u.getPointList()) {
                    Metric<String> metric = data.getMetric(point);
                    // A point naming an unknown metric is dropped and its tracker, if known,
                    // terminated; data for an unknown tracker is still stored with a null tracker.
                    if(metric != null) {
                        hasPoint = true;
                        if(tracker != null) {
                            handleAmountUsed(quotaStore, reply, spent, tracker, point, metric, msg.getRetransmission());
                        }
                        long offset = baseOffset - point.getTimeOffsetInMs();
                        // A point with neither a long nor a double value is not stored, yet it
                        // still sets hasPoint and counts in the offset bounds.
                        if(point.hasLongValue()) {
                            store.addTo(batch, metric, tracker, offset, point.getLongValue());
                        } else if(point.hasDoubleValue()) {
                            store.addTo(batch, metric, tracker, offset, point.getDoubleValue());
                        }
                    } else if (tracker != null) {
                        tracker.terminate(reply, Bits.Reason.UNDEFINED_METRIC);
                    }
                }                    
            }
            if(hasPoint) {
                // getMinOffset is reached only when at least one point exists, so Long.MAX_VALUE
                // never gets here. With base 10000 and smallest offset 0, the next message starts
                // at 10001, just after the newest point stamped here.
                data.earliestLocalTime = base + 1 - getMinOffset(msg.getDataList());
            }
            // The batch is dispatched even when no point was added to it.
            store.dispatch(batch);
        }
    }
    /**
     * Largest combined data and point offset, never below 0, so a message without points leaves
     * base at now or the stored floor.
     */
    private static long getMaxOffset(List<Bits.Data> dataList) {
        long max = 0;
        for(Bits.Data u: dataList) {
            for(Bits.Point point : u.getPointList()) {
                long v = u.getTimeOffsetInMs() + point.getTimeOffsetInMs();
                if(v > max) {
                    max = v;
                }
            }
        }
        return max;
    }
    private static long getMinOffset(List<Bits.Data> dataList) {
        long min = Long.MAX_VALUE;
        for(Bits.Data u : dataList) {
            for(Bits.Point point : u.getPointList()) {
                long v = u.getTimeOffsetInMs() + point.getTimeOffsetInMs();
                if(v < min) {
                    min = v;
                }
            }
        }
        return min;
    }
    /**
     * Passing null removes the property, which detaches the websocket session from its state so
     * getData returns null for it.
     */
    protected void setData(Session session, ClientSession value) {
        Map<String, Object> properties = session.getUserProperties();
        if(value == null) {
            properties.remove(ClientSession.class.getName());
        } else {
            properties.put(ClientSession.class.getName(), value);
        }
    }
    private static CloseReason toCloseReason(final CloseReason.CloseCode reason, final Throwable t) {
        return new CloseReason(reason, t.toString());
    }
    /**
     * Returns the {@code int} value of the given {@code long}
     * value, throwing an exception if the value overflows an {@code int}.
     *
     * @param value the {@code long} value
     * @return the {@code int} value of the argument
     * @throws IllegalArgumentException if the {@code value} overflows a signed
     * {@code int}
     */
    private static int toIntExact(long value) {
        // Example: 2147483648 narrows to -2147483648, which differs from the long and is rejected.
        int result = (int)value;
        if (result != value) {
            throw new IllegalArgumentException("Out of range: " + value);
        }
        return result;
    }

    /**
     * Wires the NONE alias and quota stores, a KairosDB-backed metric store and the container's
     * default managed scheduler, looked up through JNDI.
     */
    public WebSocketEndpointV1() {
        this(AliasStore.NONE, new KairosDbStore(new KairosDBClientImpl()), QuotaStore.NONE, getDefaultScheduledExecutorService());
    }
    
    public WebSocketEndpointV1(AliasStore aliasStore, MetricStore<String, ?> metricStore, QuotaStore<?> quotaStore, final ScheduledExecutorService scheduledExecutorService) {
        this.aliasStore = aliasStore;
        this.metricStore = metricStore;
        if(quotaStore == null) {
            throw new NullPointerException();
        }
        this.quotaStore = quotaStore;
        executor = scheduledExecutorService;
        // Fails with IllegalArgumentException if JNDI holds something other than a Number under
        // the report interval name.
        maxReportingIntervalInSeconds = Jndi.lookup(Jndi.METRIC_REPORT_INTERVAL, Number.class).intValue();
    }
    private static ScheduledExecutorService getDefaultScheduledExecutorService() {
        try {
            return (ScheduledExecutorService) new InitialContext().lookup("java:comp/DefaultManagedScheduledExecutorService");
        } catch (NamingException e) {
            // A missing scheduler is treated as an unrecoverable configuration error rather than a
            // checked failure.
            throw new AssertionError(e);
        }
    }
    /**
     * Binds quota for one tracker. On success the handle is recorded in lease under the tracker's
     * alias and true is returned. Otherwise the tracker is terminated with MISSING_QUOTA and false
     * is returned.
     */
    protected <Q extends QuotaHandle> boolean bind(QuotaStore<Q> quotaStore, Bits.ServerMessage.Builder reply, Map<? super Alias, ? super Q> lease, Tracker<String> tracker)
    {
        Q bind = quotaStore.bind(tracker);
        if(bind == null) {
            Tracker.terminate(reply, tracker.id, Bits.Reason.MISSING_QUOTA);
            return false;
        }
        lease.put(tracker.getAlias(), bind);
        return true;
    }
    /**
     * Rebinds each tracker in turn; a failure only adds a termination to out and does not stop the
     * loop.
     */
    protected <Q extends QuotaHandle> void bind(QuotaStore<Q> quotaStore, Bits.ServerMessage.Builder out, Map<Alias, Q> lease, Collection<Tracker<String>> unbound) {
            for(Tracker<String> t : unbound) {
                bind(quotaStore, out, lease, t);
            }
    }
    /**
     * Runs before the launch and data are handled, so data in the same message can already refer
     * to metrics declared in it.
     */
    private void handleMetrics(ClientSession data, Bits.ClientMessage msg) {
        if(msg.getMetricCount() > 0) { // create any new metric'
            for(Bits.Metric key: msg.getMetricList()) {
                data.addMetric(key, metricStore.newMetric(msg, key));
            }
        }
    }
    /**
     * Resolves each launched tracker's alias. An explicit alias id must be known to the alias
     * store, or the tracker is terminated with UNDEFINED_ALIAS. Without an id the session default
     * is used, and a capped tracker then requires it to be non-null. A capped tracker is kept only
     * if quota binds; an uncapped one is kept without touching quota.
     */
    private <Q extends QuotaHandle> void handleTrackers(QuotaStore<Q> quotaStore,
            ClientSession data, Bits.ServerMessage.Builder reply, Map<? super Alias, ? super Q> lease, Bits.ClientMessage msg,
            Bits.Launch launch) {
        for(Bits.Tracker tracker : launch.getTrackerList()) {
            final int trackerId = tracker.getId();
            final Alias alias;
            final boolean capped;
            if(tracker.hasAliasId()) {
                alias = data.getAlias(tracker);
                if(!aliasStore.contains(alias)) {
                    Tracker.terminate(reply, trackerId, Bits.Reason.UNDEFINED_ALIAS);
                    continue;
                } else {
                    capped = PriceModel.isCapped(msg, tracker);
                }
                
            } else {
                alias = data.getDefaultAlias();
                capped = PriceModel.isCapped(msg, tracker);
                if(capped && alias == null) {
                    Tracker.terminate(reply, trackerId, Bits.Reason.REQUIRED_ALIAS);
                    continue;
                }
            }
            // The metric context is created before the bind attempt, so it is built even for a
            // tracker that is then rejected for missing quota.
            Tracker<String> value = new Tracker<>(trackerId, alias, metricStore.newContext(msg, launch, tracker));
            if(!capped || bind(quotaStore, reply, lease, value)) {
                data.addTracker(tracker, value);
            }
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        onClose(getData(session), reason);
    }
    /**
     * A session with a reconnect token that closed with any code except GOING_AWAY, including a
     * null reason, is parked for resume. A session without a token or closed with GOING_AWAY has
     * its quota refunded at once.
     */
    void onClose(ClientSession data, CloseReason reason) {
        if(data != null) {
            final String reconnectToken = data.reconnectToken;
            if (reconnectToken != null
                // too early to release quota while the client may still reconnect
                && !CloseReason.CloseCodes.GOING_AWAY.equals(reason == null ? null : reason.getCloseCode())
                ) {
                // The expiry task charges the trackers' quota as AWOL spend and removes the map
                // entry only if it still maps to this same ClientSession.
                data.schedule(executor.schedule(new Runnable() {

                    @Override
                    public void run() {
                        quotaStore.unbind(data.getTrackers(), QuotaStore.Exposure.SPEND_AS_AWOL);
                        awolSessions.remove(reconnectToken, data);
                    }
                }, 15, TimeUnit.MINUTES));
                awolSessions.put(reconnectToken, data);                
            } else {
                quotaStore.unbind(data.getTrackers(), QuotaStore.Exposure.REFUND);
            }
        }
    }
    @OnError
    public void onError(Session session, final Throwable t) {
        Logger.getLogger(WebSocketEndpointV1.class.getName()).log(Level.SEVERE, null, t);
        try {
            session.close(toCloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, t));
        } catch (IOException e) {
            Logger.getLogger(WebSocketEndpointV1.class.getName()).log(Level.SEVERE, null, e);
        }
        ClientSession data = getData(session);
        if (data != null) {
            quotaStore.unbind(data.getTrackers(), QuotaStore.Exposure.REFUND);
        }
    }
    
    /**
     * Delegates to the generic overload with the endpoint's quota store, which captures the handle
     * type for the lease map.
     */
    protected Bits.ServerMessage onMessage(final long now, ClientSession data, final Bits.ClientMessage in,final Session session)
            throws IOException {
        return onMessage(quotaStore, now, data, in, session);
    }
    
    protected <Q extends QuotaHandle> Bits.ServerMessage onMessage(QuotaStore<Q> quotaStore, final long now, ClientSession data, final Bits.ClientMessage in,final Session session)
            throws IOException {
        // Acknowledges against the current state before a resume may replace it; a resumed state
        // is acknowledged again below.
        data.handleAcknowledgement(in);
        // Capacity covers every existing tracker plus every newly launched one, since each may add
        // a lease entry.
        Map<Alias, Q> lease = new HashMap<>(data.getTrackers().size() +
            (in.hasTrackerLaunched() ? in.getTrackerLaunched().getTrackerCount() : 0));
        boolean reset = false;
        Bits.ServerMessage.Builder out = Bits.ServerMessage.newBuilder();
        if (in.hasConnection()) {
            Bits.ClientConnection connection = in.getConnection();
            switch (connection.getAction()) {
            case RESUME:
                ClientSession d = resumeData(connection.getReconnectToken(),session);
                if(d != null) {
                    setData(session,  d);
                    data = d;
                    data.handleAcknowledgement(in);
                    data.reconnectToken = null;
                    // earliest stays 1 when the client names no earliest resendable message.
                    // Example: if recvMsgNo is 7 and the client can resend only from 9, the gap
                    // forces a reset; with 5 the session resumes and the counter is set to 5.
                    int earliest = 1;
                    if (connection.hasEarliestResendableMessage()
                        && (earliest = connection.getEarliestResendableMessage()) > data.recvMsgNo()) {
                        // tell the client to start over
                        reset = true;
                        break;
                    }
                    out.setConnection(Bits.ServerConnection.newBuilder().setAction(Bits.Action.RESUME));
                    data.setAckNo(earliest);
                    // Refunds all quota of the resumed trackers and binds the trackers returned by
                    // unbind afresh, so the leases reported belong to this connection.
                    bind(quotaStore, out, lease, quotaStore.unbind(data.getTrackers(), QuotaStore.Exposure.REFUND));
                    break;
                } // otherwise reset the connection
                reset = true;
                break;
            case RESET:
                // Falls through into default, which does nothing more.
                reset = true;
            default:
                // nothing to do
            }
        }
        // On a reset these steps still run and their data is dispatched, but clear below then
        // discards the declarations they made.
        handleMetrics(data, in);
        onMessage(quotaStore, out, now, data, in, lease);
        // Applied before a reset clears the counter, so this reply still acknowledges what was
        // received.
        data.handleAcknowledgement(out);
        if(reset) {
            data.clear();
            out.setConnection(Bits.ServerConnection.newBuilder().setAction(Bits.Action.RESET));
        }
        // After a reset or on a new connection the token is null, so this reply carries a fresh
        // token and the timing parameters.
        if(data.isFirstReply()) {
            data.initialMessage(out);
            out.setOfflineGracePeriodInSeconds(getOfflineGracePeriodInSeconds());
            out.setMaxReportIntervalInSeconds(getMaxReportingIntervalInSeconds());
            out.setPingIntervalInSeconds(getPingIntervalInSeconds());
        }
        return out.build();
    }
    protected int getMaxReportingIntervalInSeconds() {
        return maxReportingIntervalInSeconds;
    }
    protected int getPingIntervalInSeconds() {
        // Fixed at 900 seconds, the same 15 minutes as the AWOL expiry delay in onClose.
        return 900;
    }
    protected int getOfflineGracePeriodInSeconds() {
        return 900;
    }
    /**
     * Aliases must be handled before trackers so alias ids resolve, and trackers before data so
     * points in the same message find them.
     */
    protected <Q extends QuotaHandle> void onMessage(QuotaStore<Q> quotaStore, final Bits.ServerMessage.Builder reply, final long now, ClientSession data, final Bits.ClientMessage msg, Map<Alias, Q> lease) throws IOException {
        Bits.Launch l = msg.getTrackerLaunched();
        handleAlias(data, msg, l);
        handleTrackers(quotaStore, data, reply, lease, msg, l);
        handleDataPoints(quotaStore, metricStore, reply, lease, data, now, msg);
        if(msg.getTrackerTerminatedCount()>0) { // finish with any terminated trackers
            for(int trackerId : msg.getTrackerTerminatedList()) {
                Tracker<String> tracker = data.removeTracker(trackerId);
                if(tracker != null) {
                    if(quotaStore.unbind(tracker, QuotaStore.Exposure.REFUND)) {
                        Alias alias = tracker.getAlias();
                        if(alias != null && quotaStore.getQuotaHandle(alias) == null) {
                            // a fully unbound Q means we can loose the alias
                            lease.remove(alias);
                        }
                    }
                }
            }
        }
        // Each alias whose quota handle was bound or charged during this message gets its lease
        // written into the reply.
        for(Map.Entry<? extends Alias, ? extends Q> entry : lease.entrySet()) {
            quotaStore.handleLease(reply, entry.getKey(), entry.getValue());
        }
    }

    @OnMessage
    public void onMessage(Session session, final byte[] bytes) throws IOException {
        // One timestamp serves the whole message; unparseable bytes close the session as
        // NOT_CONSISTENT and the error is rethrown.
        final long now = now();
        final Bits.ClientMessage in;
        try {
            in = Bits.ClientMessage.parseFrom(bytes);
        } catch (Throwable t) { // we have no idea what the bytes were so can't respond
            session.close(toCloseReason(CloseReason.CloseCodes.NOT_CONSISTENT, t));
            throw t;
        }
        final ClientSession data = getData(session) ;
        
        if (data == null) {
            /*
             * Can we actually get here? Data should be set for a new connection runtime error otherwise. Reject any
             * non-connection-action errors while we don't have data, for safety.
             */
            session.close(new CloseReason(CloseReason.CloseCodes.getCloseCode(ApplicationCloseCodes.SESSION_STOLEN), null));
            return;
        }

        final Bits.ServerMessage build = onMessage(now, data, in, session);
        // The reply is fully built before it is sent asynchronously.
        session.getAsyncRemote().sendBinary(ByteBuffer.wrap(build.toByteArray()));
    }
    public long now() {
        return System.currentTimeMillis();
    }

    @OnOpen
    public void onOpen(Session session) throws IOException {
        // Every new connection starts with a fresh ClientSession carrying the alias store's
        // default alias.
        setData(session,  new ClientSession(aliasStore.newDefaultAlias()));
    }

    /**
     * Finds state for a reconnect token. It looks first among parked sessions, whose expiry task
     * must still be cancellable. It then looks among live connections, detaching the state so the
     * other socket's later messages are closed as SESSION_STOLEN. Finally it checks the parked
     * sessions once more.
     */
    private ClientSession resumeData(String reconnectToken, Session session) {
        ClientSession found = awolSessions.remove(reconnectToken);
        if (found != null) {
            // If the expiry task could not be cancelled, the parked state is discarded and the
            // caller falls back to a reset.
            return found.cancelScheduled() ? found : null;
        }
        for(Session active : getOpenSessions(session)) {
            ClientSession s = getData(active);
            if(s != null && reconnectToken.equals(s.reconnectToken)) {
                setData(active, null); // leave other session in awol state
                return s;
            }
        }
        // A second lookup catches a session parked by onClose while the open connections were
        // being scanned.
        found = awolSessions.remove(reconnectToken);
        return found != null && found.cancelScheduled() ? found : null;
    }
    /**
     * Overridable hook returning the sessions currently open on this endpoint.
     */
    protected Set<Session> getOpenSessions(Session session) {
        return session.getOpenSessions();
    }
}
