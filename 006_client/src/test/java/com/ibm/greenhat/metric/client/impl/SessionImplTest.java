/*
 * Drives SessionImpl on a single-thread scheduled executor, with a Recorder connection that parses
 * each sent frame back into a Bits.ClientMessage and with server replies fed in through onMessage.
 * Most steps end by draining the executor, because the session's work is expected to run there.
 * The tests check that a launch and its points go out in one message and are resent after a
 * resume, that close reaches doClose without any connection, and that a metered permit waits on
 * QuotaFactory slots until a lease arrives or the server terminates its tracker.
 */
package com.ibm.greenhat.metric.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.greenhat.metric.client.ConfigurationException;
import com.ibm.greenhat.metric.client.FreeMetric;
import com.ibm.greenhat.metric.client.Permit;
import com.ibm.greenhat.metric.client.ResourceRef;
import com.ibm.greenhat.metric.client.Tracker;
import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.quota.PriceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SessionImplTest {

    /** A connection that keeps what is sent over it. */
    static class Recorder implements Connector {
        /**
         * Filled on the executor thread and read by the tests only after drain, whose Future.get
         * orders the reads after the sends.
         */
        final List<Bits.ClientMessage> sent = new ArrayList<>();

        @Override
        public void close(int code) {
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void send(byte[] bytes) throws java.io.IOException {
            // Parsing each frame here lets assertions use protobuf fields instead of bytes. A
            // frame that does not parse fails the send with the parser's IOException.
            sent.add(Bits.ClientMessage.parseFrom(bytes));
        }
    }

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final QuotaFactory quota = new QuotaFactory();
    /**
     * Sharing the test's executor and quota factory lets the test drain the one and read the free
     * slots of the other.
     */
    private final SessionImpl session = new SessionImpl(executor, quota);

    @AfterEach
    void stop() {
        executor.shutdownNow();
    }

    private void drain() throws Exception {
        // On a single-thread executor, an empty task completes only after every task queued before
        // it, so this waits for the session's pending work. The 5-second limit turns a stuck
        // executor into a test failure.
        executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    /**
     * Builds a tracker with two free metrics and one stub resource under the given price model,
     * reports it launched and waits until the session has handled that.
     */
    private Tracker launch(PriceModel model) throws Exception {
        Tracker tracker = session.newTrackerBuilder(model, "http_transport", new FreeMetric("rtvs.stub.evt_in"),
                new FreeMetric("rtvs.stub.evt_match"), new ResourceRef(new ResourceRef.Type("stub"), "stub1", "id1")).build();
        session.launched(Collections.singleton(tracker));
        drain();
        return tracker;
    }

    private void reply(Bits.ServerMessage.Builder msg) throws Exception {
        // Delivers the serialized reply as if it came over the socket, then drains so that its
        // effects can be seen.
        session.onMessage(msg.build().toByteArray());
        drain();
    }

    private static String pooled(Bits.ClientMessage msg, int index) {
        // Strings travel as indexes into the message's string pool; this resolves one.
        return msg.getStringPool(index);
    }

    @Test
    void launchAndPointsGoOutInOneMessageAndAreResentAfterAReconnect() throws Exception {
        Recorder first = new Recorder();
        session.onOpen(first);
        drain();
        // The blocking task holds the only executor thread, so the launch and the permit activity
        // below queue behind it and are sent together once hold is released.
        CountDownLatch hold = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Tracker tracker = session.newTrackerBuilder(PriceModel.UNMETERED, "http_transport", new FreeMetric("rtvs.stub.evt_in"),
                new FreeMetric("rtvs.stub.evt_match"), new ResourceRef(new ResourceRef.Type("stub"), "stub1", "id1")).setAlias("proc1").build();
        session.launched(Collections.singleton(tracker));
        Permit permit = tracker.newPermit();
        // Two issues and one spend: the first point is expected on rtvs.stub.evt_in with value 2
        // and the second with value 1.
        permit.issue();
        permit.spend();
        permit.issue();
        hold.countDown();
        drain();

        // Exactly one frame, which carries the launch, the alias, the metric definitions and the
        // data together.
        assertEquals(1, first.sent.size());
        Bits.ClientMessage msg = first.sent.get(0);
        Bits.Tracker launched = msg.getTrackerLaunched().getTracker(0);
        assertEquals("UNMETERED", pooled(msg, launched.getPriceModelString()));
        // The type "http_transport" is expected to be sent as the tag value "http".
        assertEquals("http", pooled(msg, launched.getTags(0).getValueString()));
        assertEquals("stub1", pooled(msg, msg.getTrackerLaunched().getResourcePool(launched.getResourceIndex()).getNameString()));
        Bits.Alias alias = msg.getTrackerLaunched().getAlias(0);
        assertEquals("proc1", pooled(msg, alias.getNameString()));
        assertEquals(alias.getId(), launched.getAliasId());
        assertEquals(2, msg.getMetricCount());
        List<Bits.Point> points = msg.getData(0).getPointList();
        assertEquals(launched.getId(), msg.getData(0).getTrackerId());
        assertEquals(2, points.get(0).getLongValue());
        // A point's metric id is 1-based, so the metric list is indexed with id minus one.
        assertEquals("rtvs.stub.evt_in", pooled(msg, msg.getMetric(points.get(0).getMetricId() - 1).getNameString()));
        assertEquals(1, points.get(1).getLongValue());
        assertFalse(msg.getRetransmission());

        // The token the server gives here is what the session is expected to offer when it resumes
        // on the next connection.
        reply(Bits.ServerMessage.newBuilder().setReconnectToken("token"));
        session.onClose(null, null);
        Recorder second = new Recorder();
        session.onOpen(second);
        drain();
        Bits.ClientConnection resume = second.sent.get(0).getConnection();
        assertEquals(Bits.Action.RESUME, resume.getAction());
        assertEquals("token", resume.getReconnectToken());
        // Message 1 has not been dropped from the resend buffer, so it is the earliest one the
        // client can resend.
        assertEquals(1, resume.getEarliestResendableMessage());

        // After this resume reply, the second connection is expected to get exactly one more
        // frame: the first message again, flagged as a retransmission, without a connection block
        // and with the same launch and points.
        reply(Bits.ServerMessage.newBuilder().setAcknowledge(1).setConnection(Bits.ServerConnection.newBuilder().setAction(Bits.Action.RESUME)));
        assertEquals(2, second.sent.size());
        Bits.ClientMessage resent = second.sent.get(1);
        assertTrue(resent.getRetransmission());
        assertFalse(resent.hasConnection());
        assertEquals(msg.getData(0).getPointList(), resent.getData(0).getPointList());
        assertEquals(msg.getTrackerLaunched(), resent.getTrackerLaunched());
    }

    @Test
    void closeWithoutAConnectionStillCleansUp() throws Exception {
        CountDownLatch cleaned = new CountDownLatch(1);
        // The one-argument constructor is given null. Overriding doClose records that close
        // reached cleanup even though onOpen was never called.
        SessionImpl owning = new SessionImpl(null) {
            @Override
            protected void doClose() {
                cleaned.countDown();
            }
        };
        owning.close();
        // Waiting on the latch, instead of checking once, also allows doClose to run on another
        // thread.
        assertTrue(cleaned.await(5, TimeUnit.SECONDS));
    }

    @Test
    void meteredPermitWaitsForQuotaUntilTheServerTerminatesTheTracker() throws Exception {
        session.onOpen(new Recorder());
        Tracker tracker = launch(PriceModel.METERED);
        // issue runs on its own thread because it is expected to block while no quota is leased.
        Future<?> waiting = Executors.newSingleThreadExecutor().submit(() -> {
            tracker.newPermit().issue();
            return null;
        });
        // A timeout shows the call is still waiting after 200 ms.
        assertThrows(java.util.concurrent.TimeoutException.class, () -> waiting.get(200, TimeUnit.MILLISECONDS));

        // Tracker 1 is the only launched tracker. Terminating it for missing quota is expected to
        // wake the waiting issue with a ConfigurationException, which the future wraps in an
        // ExecutionException.
        reply(Bits.ServerMessage.newBuilder().addTrackerTerminate(Bits.Terminate.newBuilder().setTrackerId(1).setReason(Bits.Reason.MISSING_QUOTA)));
        ExecutionException refused = assertThrows(ExecutionException.class, () -> waiting.get(5, TimeUnit.SECONDS));
        assertInstanceOf(ConfigurationException.class, refused.getCause());
    }

    @Test
    void spendKeepsTheQuotaSlotAndRepayReturnsIt() throws Exception {
        session.onOpen(new Recorder());
        Tracker tracker = launch(PriceModel.METERED);
        // A lease with one remaining unit gives the quota factory one free slot.
        reply(Bits.ServerMessage.newBuilder().addLease(Bits.Lease.newBuilder().setRemainAmount(1)));
        assertEquals(1, quota.available());

        Permit repaid = tracker.newPermit();
        repaid.issue();
        assertEquals(0, quota.available());
        // Repaying an issued permit that was never spent returns its slot.
        repaid.repay();
        assertEquals(1, quota.available());

        Permit spent = tracker.newPermit();
        spent.issue();
        spent.spend();
        // After spend, repay no longer returns the slot, so the spent unit stays used.
        spent.repay();
        assertEquals(0, quota.available());
    }
}
