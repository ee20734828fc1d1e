/*
 * Runs one metering session over a WebSocket, packing launched trackers, counter readings and
 * terminations into protobuf client messages and applying server messages to quota, trackers and
 * timing. submit queues an action and runs this object on the executor. run drains the queue under
 * sendLock and, depending on the ledger's mode, sends new data, a reconnect message or resends.
 * The metric, alias and tracker indexes hold ids for the current connection and are cleared when a
 * connection opens. The quota is shared with the capped factories of metered trackers and set by
 * server leases.
 */
package com.ibm.greenhat.metric.client.impl;

import com.google.protobuf.GeneratedMessage;
import com.ibm.greenhat.metric.client.Metric;
import com.ibm.greenhat.metric.client.Tracker;
import com.ibm.greenhat.metric.client.WaitHandler;
import com.ibm.greenhat.metric.client.util.ScheduledReference;
import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.metric.session.ApplicationCloseCodes;

import jakarta.websocket.ClientEndpoint;
import jakarta.websocket.CloseReason;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

@ClientEndpoint
public class SessionImpl extends NonBlockingSession implements Runnable {

    /**
     * An immutable snapshot, so readers of the AtomicReference see all three intervals from one
     * server update. A zero disables reporting, pinging or the offline reset.
     */
    private static class Timing {
        public final long intervalMaxInMs;
        public final long intervalPingInMs;
        public final long offlineGracePeriodInMs;

        public Timing(long intervalMaxInMs, long intervalPingInMs, long offlineGracePeriodInMs) {
            this.intervalMaxInMs = intervalMaxInMs;
            this.intervalPingInMs = intervalPingInMs;
            this.offlineGracePeriodInMs = offlineGracePeriodInMs;
        }
    }
    /**
     * Counters read time from this session's now(), so an override of now() reaches them too.
     */
    private final CountingPermitFactory.CounterFactory<Bits.Point.Builder> COUNTER_FACTORY = new CountingPermitFactory.CounterFactory<Bits.Point.Builder>() {

        @Override
        public Counter<Bits.Point.Builder> create(Metric metric) {
            return new MetricCounter(metric) {
                @Override
                public long now() {
                    return SessionImpl.this.now();
                }
            };
        }
    };
    final Queue<NonBlockingSession.Action> queueActions = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService executor;
    private final boolean ownsExecutor;
    /**
     * Starts at all zeros, so nothing is scheduled until the server sends intervals.
     */
    private final AtomicReference<Timing> timing = new AtomicReference<>(new Timing(0, 0, 0));
    private final Ledger ledger = new Ledger() {

        @Override
        protected void handleReset() {
            SessionImpl.this.reset(WaitHandler.Reason.FINDING_LIMIT);
        }

        @Override
        protected void handleSignFailure() {
            // On a signature failure the connection is closed with code 4501, which also starts
            // the offline grace timer.
            SessionImpl.this.doClose(4501);
        }

        @Override
        protected void resendTransform(Bits.ClientMessage.Builder item, long drift) {
            // Shifts each data item's time offset by the drift before the message is resent.
            for (Bits.Data.Builder d : item.getDataBuilderList()) {
                d.setTimeOffsetInMs(d.getTimeOffsetInMs() + drift);
            }
        }

        @Override
        protected void submitFlush() {
            SessionImpl.this.submit(NonBlockingSession.Action.FLUSH);
        }
    };
    /**
     * Fires at the report interval. It queues BACKGROUND and drains the queue directly on the
     * scheduler thread.
     */
    private final Runnable BACKGROUND = new Runnable() {
        @Override
        public void run() {
            queueActions.add(NonBlockingSession.Action.BACKGROUND);
            SessionImpl.this.run();
        }
    };
    private final QuotaFactory quota;
    /**
     * Holds one permit factory per tracker, created lazily by getPermitFactory and not cleared by
     * reset.
     */
    private final ConcurrentMap<Tracker, CountingPermitFactory<Bits.Point.Builder>> reportingFactory = new ConcurrentHashMap<>();
    private final Object sendLock = new Object();
    /**
     * Time of the last send or ping, used by the ping check and the first report delay.
     */
    private volatile long sentLastTime;
    private final Index<Metric, Bits.ClientMessage.Builder> sessionMetric = new MetricIndex();
    private final Index<String, GeneratedMessage.Builder<?>[]> sessionAlias = new AliasIndex();
    private final Index<Tracker, GeneratedMessage.Builder<?>[]> sessionTracker = new TrackerIndex(sessionMetric, sessionAlias);
    private final ScheduledReference<Connector> connector = new ScheduledReference<>();
    private final ScheduledReference<Void> reporter = new ScheduledReference<>();

    public SessionImpl(ScheduledExecutorService executor) throws IllegalArgumentException {
        this(executor, new QuotaFactory());
    }

    public SessionImpl(ScheduledExecutorService executor, QuotaFactory quota) throws IllegalArgumentException {
        // A null executor makes the session create its own single-thread pool, which close shuts
        // down.
        this.ownsExecutor = executor == null;
        this.executor = ownsExecutor ? Executors.newScheduledThreadPool(1) : executor;
        this.quota = quota;
    }

    /**
     * Every tracker with pending counter data gets a Data entry carrying its tracker id. The
     * result is true if any of those trackers is metered.
     */
    private boolean addData(Bits.ClientMessage.Builder b, GeneratedMessage.Builder<?>[] addTo, long now) {
        boolean challenge = false;
        for (Map.Entry<Tracker, CountingPermitFactory<Bits.Point.Builder>> entry : reportingFactory.entrySet()) {
            Tracker tracker = entry.getKey();
            CountingPermitFactory<Bits.Point.Builder> permit = entry.getValue();
            Bits.Data.Builder use = newData(b, now, tracker, permit);
            if (use != null) {
                challenge |= addTracker(use, tracker, addTo);
                b.addData(use);
            }
        }
        return challenge;
    }

    protected boolean addLaunched(GeneratedMessage.Builder<?>[] addTo) {
        boolean challenge = false;
        Tracker t;
        // Each launched tracker is registered in the tracker index through the builders in addTo,
        // with no Data entry. A metered one makes the result true.
        while ((t = queueLaunched.poll()) != null) {
            challenge |= addTracker(null, t, addTo);     
        }
        return challenge;
    }

    private void addTerminated(Bits.ClientMessage.Builder b) {
        Tracker t;
        while ((t = queueTerminated.poll()) != null) {
            // Only trackers with an id in this connection's index are reported. When the last one
            // goes, the ledger is reset through this message.
            Integer trackerId = sessionTracker.remove(t);
            if (trackerId != null) {
                b.addTrackerTerminated(trackerId);
                if (sessionTracker.isEmpty()) {
                    ledger.reset(b);
                }
            }
        }
    }

    private boolean addTracker(Bits.Data.Builder use, Tracker tracker, GeneratedMessage.Builder<?>[] addTo) {
        int value = sessionTracker.get(tracker, addTo);
        if (use != null) {
            use.setTrackerId(value);
        }
        // The metered flag makes run ask the ledger to challenge the message.
        return tracker.getPriceModel().isMetered();
    }

    private void close(Connector connection) {
        cancelShutdownHook();
        try {
            if (connection != null && connection.isOpen()) {
                connection.close(CloseReason.CloseCodes.GOING_AWAY.getCode());
            }
        } catch (IOException e) {
            Logger.getLogger(SessionImpl.class.getName()).log(Level.INFO, "Failed to send close message to server", e); //$NON-NLS-1$
        } finally {
            doClose();
            if (ownsExecutor) {
                executor.shutdown();
            }
        }
    }

    /**
     * Helper function for subclasses.
     */
    protected void doClose() {
        // nothing to do
    }

    @Override
    protected final void submit(NonBlockingSession.Action action) {
        switch (action) {
            case CLOSE: {
                try {
                    queueActions.add(action);
                    // CLOSE blocks the caller until the drain on the executor finishes. A
                    // RuntimeException thrown there arrives as an ExecutionException and is
                    // logged.
                    executor.submit(this).get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    Logger.getLogger(SessionImpl.class.getName()).log(Level.SEVERE, "Exception occurred during close", e.getCause()); //$NON-NLS-1$
                }
                return;
            } 
            case TERMINATED: {
                // Terminations wait in queueTerminated until they are at least as many as the
                // trackers in the session. With 3 trackers, the first and second schedule no run,
                // and the third falls through to the default case and is queued.
                if (queueTerminated.size() < sessionTracker.size()) {
                    return; 
                }
            }
            default: {
                break;
            }
        }

        queueActions.add(action);
        executor.execute(this);
    }

    @Override
    protected CountingPermitFactory<Bits.Point.Builder> getPermitFactory(Tracker tracker) {
        CountingPermitFactory<Bits.Point.Builder> report = this.reportingFactory.get(tracker);
        if (report == null) {
            report = newPermitFactory(tracker);
            // Two threads may both build a factory. putIfAbsent keeps the first, and the loser
            // returns it, so each tracker ends up with one factory.
            CountingPermitFactory<Bits.Point.Builder> exists = this.reportingFactory.putIfAbsent(tracker, report);
            if (exists != null) {
                return exists;
            }
        }
        return report;
    }

    private void handleReportInterval(Bits.ServerMessage message) {
        boolean update = false;
        Timing old = timing.get();
        long offlineGracePeriodInMs = old.offlineGracePeriodInMs;
        if (message.hasOfflineGracePeriodInSeconds()) {
            // Server values are in seconds, and the long multiply avoids int overflow, so 3
            // becomes 3000 ms. Fields the server leaves out keep their old values.
            offlineGracePeriodInMs = message.getOfflineGracePeriodInSeconds() * 1000L;
            update |= offlineGracePeriodInMs != old.offlineGracePeriodInMs;
        }
        long intervalPingInMs = old.intervalPingInMs;
        if (message.hasPingIntervalInSeconds()) {
            intervalPingInMs = message.getPingIntervalInSeconds() * 1000L;
            update |= intervalPingInMs != old.intervalPingInMs;
        }
        long intervalMaxInMs = old.intervalMaxInMs;
        boolean changed = false;
        if (message.hasMaxReportIntervalInSeconds()) {
            intervalMaxInMs = message.getMaxReportIntervalInSeconds() * 1000L;
            changed = intervalMaxInMs != old.intervalMaxInMs;
            update |= changed;
        }
        if (update) {
            timing.set(new Timing(intervalMaxInMs, intervalPingInMs, offlineGracePeriodInMs));
        }
        // Reporting is rescheduled only when the maximum interval changed.
        if (changed) {
            rescheduleReporting();
        }
    }

    private Bits.Data.Builder newData(Bits.ClientMessage.Builder b, long now, Tracker tracker, CountingPermitFactory<Bits.Point.Builder> permit) {
        // Returns null when there is nothing to report. A counter whose newTransfer gives null
        // adds no point.
        if (!permit.hasData()) {
            return null;
        }

        Bits.Data.Builder use = Bits.Data.newBuilder();
        for (Counter<Bits.Point.Builder> c : permit.getCounters()) {
            Bits.Point.Builder point = c.newTransfer(now);
            if (point != null) {
                // Looking up the metric id in the session index, with the message passed in.
                point.setMetricId(sessionMetric.get(c.getMetric(), b));
                use.addPoint(point);
            }
        }
        return use;
    }

    private CountingPermitFactory<Bits.Point.Builder> newPermitFactory(Tracker tracker) {
        Counter<Bits.Point.Builder> issue = this.COUNTER_FACTORY.create(tracker.getIssueMetric());
        Counter<Bits.Point.Builder> spend = this.COUNTER_FACTORY.create(tracker.getSpendMetric());
        // Only metered trackers get a capped factory drawing on the shared quota, and the others
        // just count.
        if (tracker.getPriceModel().isMetered()) {
            return new CappedPermitFactory<>(tracker, issue, spend, COUNTER_FACTORY, this.quota);
        }
        return new CountingPermitFactory<>(tracker, issue, spend, COUNTER_FACTORY);
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        // The offline grace timer is handed to the connector reference, then the ledger is told
        // the session closed.
        connector.scheduled(offlineGracePeriod());
        ledger.handleSessionClosed();
        Logger.getLogger(SessionImpl.class.getName()).log(Level.WARNING, "Connection to server closed: " + reason); //$NON-NLS-1$ 
    }

    private static void doClose(Connector conn, int code) {
        if (conn != null && conn.isOpen()) {
            try {
                conn.close(code);
            } catch (IOException e) {
                Logger.getLogger(SessionImpl.class.getName()).log(Level.INFO, "Error closing session", e); //$NON-NLS-1$ 
            }
        }
    }

    @OnMessage
    public void onMessage(byte[] bytes) throws IOException {
        Bits.ServerMessage message = Bits.ServerMessage.parseFrom(bytes);
        Logger.getLogger(SessionImpl.class.getName()).fine("recv: " + message.toString()); //$NON-NLS-1$ 
        // The ledger sees each message before leases, terminations and intervals are applied.
        ledger.handleInbound(message);

        for (Bits.Lease lease : message.getLeaseList()) {
            if (lease.hasRemainAmount()) {
                // A lease without an amount drains the quota with reason SERVER_FAULT.
                quota.setRemaining(lease.getRemainAmount());
            } else {
                quota.reset(WaitHandler.Reason.SERVER_FAULT);
            }
        }

        if (message.getTrackerTerminateCount() > 0) {
            // server is terminating some contexts, so let's block them
            for (Bits.Terminate term : message.getTrackerTerminateList()) {
                Tracker t = sessionTracker.lookup(term.getTrackerId());
                if (t != null) {
                    sessionTracker.remove(t);
                    // getPermitFactory creates a factory if the tracker has none yet.
                    getPermitFactory(t).deny(ConfigurationExceptionFactory.fromValue(t, term));
                }
            }
        }

        handleReportInterval(message);
    }

    /**
     * Helper function for subclasses.
     */
    public void onOpen(Connector conn) {
        // Any previous connection is reported to the ledger as closed and shut with GOING_AWAY
        // before the new one is used.
        Connector old = connector.set(conn);
        if (old != null) {
            ledger.handleSessionClosed();
            doClose(old, CloseReason.CloseCodes.GOING_AWAY.getCode());
        }

        // Ids from the earlier connection are dropped and the quota is drained until a lease
        // arrives. The FLUSH then sends pending data on the new connection.
        reset(WaitHandler.Reason.FINDING_LIMIT);
        submit(NonBlockingSession.Action.FLUSH);
    }

    private Future<?> offlineGracePeriod() {
        long delay = timing.get().offlineGracePeriodInMs;
        // With no grace period nothing is scheduled, so the quota is not reset to OFFLINE when the
        // connection drops.
        if (delay <= 0) {
            return null;
        }

        return executor.schedule(new Runnable() {

            @Override
            public void run() {
                SessionImpl.this.reset(WaitHandler.Reason.OFFLINE);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    public final void doClose(int code) {
        // scheduled takes the grace timer and returns the connector it held, which is then closed
        // with the given code.
        Connector old = connector.scheduled(offlineGracePeriod());
        ledger.handleSessionClosed();
        doClose(old, code);
    }

    private void rescheduleReporting() {
        long maxInterval = timing.get().intervalMaxInMs;
        if (isClosed() || maxInterval <= 0) {
            reporter.scheduled(null);
        } else {
            // The first tick counts from the last send. With a 60000 ms interval, a last send
            // 20000 ms ago gives 40000; a last send 70000 ms ago gives -10000, which is floored to
            // 0.
            long next = Math.max(sentLastTime - now() + maxInterval, 0);
            reporter.scheduled(executor.scheduleAtFixedRate(BACKGROUND, next, maxInterval, TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Gives wall-clock milliseconds, used for counters, ledger builds and the send timing.
     */
    public long now() {
        return System.currentTimeMillis();
    }

    void reset(WaitHandler.Reason reason) {
        // All ids are per connection, so every index is cleared together with the quota.
        this.sessionMetric.clear();
        this.sessionAlias.clear();
        this.sessionTracker.clear();
        this.quota.reset(reason);             
    }

    @Override
    public void run() {
        // sendLock keeps messages in order across concurrent runs. With no connection the loop
        // stops after a CLOSE has cleaned up, and later actions wait for the next run.
        synchronized (sendLock) {
            for (NonBlockingSession.Action action; (action = queueActions.poll()) != null;) {
                Connector c = connector.get();
                // CLOSE with no connection, or one that is already closed, skips sending and only
                // cleans up.
                if (NonBlockingSession.Action.CLOSE == action && (c == null || !c.isOpen())) {
                    close(c);
                    break;
                }
                if (c == null) {
                    break;
                }

                try {
                    long now = now();
                    switch (ledger.getMode()) {
                        case SEND: {
                            Bits.ClientMessage.Builder b = Bits.ClientMessage.newBuilder();
                            Bits.Launch.Builder launched = Bits.Launch.newBuilder();
                            GeneratedMessage.Builder<?>[] addTo = { b, launched };
                            boolean challenge = addLaunched(addTo);
                            challenge |= addData(b, addTo, now);
                            if (launched.getTrackerCount() > 0) {
                                b.setTrackerLaunched(launched);
                            }
                            addTerminated(b);
                            // An otherwise empty message is still sent while quota is used up and
                            // a metered tracker exists.
                            if (b.getTrackerTerminatedCount() > 0 || b.hasTrackerLaunched() || b.getDataCount() > 0 || isWaitingForLimit()) {
                                sentLastTime = now;
                                if (NonBlockingSession.Action.BACKGROUND != action) {
                                    // Other sends restart the schedule so the next report counts
                                    // from this send, while a BACKGROUND tick leaves its own
                                    // schedule running.
                                    rescheduleReporting();
                                }
                                if (challenge) {
                                    ledger.challenge(b);
                                }

                                send(c, ledger.build(b, now));
                            } else {
                                // send ping if necessary
                                long max = timing.get().intervalPingInMs;
                                // Pings only after a quiet spell: with a 30000 ms ping interval
                                // and the last send 31000 ms ago, a ping goes out. A zero interval
                                // never pings.
                                if (max > 0 && now - sentLastTime > max) {
                                    sentLastTime = now;
                                    send(c, null);
                                }
                            }
                            break;
                        }
                        case RECONNECT: {
                            Bits.ClientMessage.Builder b = Bits.ClientMessage.newBuilder();
                            ledger.reconnect(b);
                            send(c, ledger.build(b, now));
                            break;
                        }
                        case RESEND: {
                            for (final Bits.ClientMessage msg : ledger.resend(now)) {
                                send(c, msg);
                            }
                            // FLUSH is added to the queue being drained, so new data follows the
                            // resent messages in this same run.
                            queueActions.add(NonBlockingSession.Action.FLUSH);
                            break;
                        }
                    }              
                } catch (RuntimeException e) {
                    // The connection is closed before the fault is logged and rethrown.
                    doClose(CloseReason.CloseCodes.UNEXPECTED_CONDITION.getCode());
                    Logger.getLogger(SessionImpl.class.getName()).log(Level.SEVERE, "Fault occurred: ", e); //$NON-NLS-1$
                    throw e;
                }

                if (NonBlockingSession.Action.CLOSE == action) {
                    // A CLOSE on an open connection first sends pending data, then closes.
                    close(c);
                }
            }
        }
    }

    private boolean isWaitingForLimit() {
        // Returns true only when no quota is left and at least one tracker with a factory is
        // metered.
        if (quota.available() > 0) {
            return false;
        }
        for (Tracker t : this.reportingFactory.keySet()) {
            if (t.getPriceModel().isMetered()) {
                return true;
            }
        }
        return false;
    }

    private void send(Connector connection, Bits.ClientMessage msg) {
        try {
            // A null message stands for a ping.
            if (msg != null) {
                Logger.getLogger(SessionImpl.class.getName()).fine("send: " + msg.toString()); //$NON-NLS-1$ 
                connection.send(msg.toByteArray());          
            } else {
                Logger.getLogger(SessionImpl.class.getName()).fine("ping"); //$NON-NLS-1$
                connection.send(null);
            }
        } catch (IOException e) {
            // A failed send closes the connection with SEND_FAILED, which also starts the offline
            // grace timer.
            doClose(ApplicationCloseCodes.SEND_FAILED);
            Logger.getLogger(SessionImpl.class.getName()).log(Level.WARNING, "Failed to send message to server.", e); //$NON-NLS-1$
        }
    }

    @OnOpen
    public void onOpen(final Session session) {
        // Adapts the WebSocket session to a Connector: a null payload sends an empty ping, and
        // close turns the int code back into a CloseCode.
        onOpen(new Connector() {

            @Override
            public boolean isOpen() {
                return session.isOpen();
            }

            @Override
            public void send(byte[] payload) throws IOException {
                if (payload != null) {
                    session.getBasicRemote().sendBinary(ByteBuffer.wrap(payload));
                } else {
                    session.getBasicRemote().sendPing(ByteBuffer.wrap(new byte[0]));
                }
            }

            @Override
            public void close(int code) throws IOException {
                session.close(new CloseReason(CloseReason.CloseCodes.getCloseCode(code), null));
            }

        });
    }
}
