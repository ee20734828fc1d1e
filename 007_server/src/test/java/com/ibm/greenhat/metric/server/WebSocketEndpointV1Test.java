/*
 * Runs WebSocketEndpointV1 against a local HttpServer on KairosDB's datapoints path, which queues
 * each posted body. The KairosDB URL, the report interval and a scheduled executor are bound in
 * JNDI before Configurator hands out the endpoint. Websocket sessions are dynamic proxies: their
 * user properties live in a map, and their async sends are parsed back into Bits.ServerMessage
 * replies. One endpoint instance serves every test, and the resume test relies on state that stays
 * with it after a socket closes. Every test reads the posts it causes from the shared queue, so a
 * post left unread would shift a later test's reads.
 */
package com.ibm.greenhat.metric.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.greenhat.metric.comms.Bits;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.websocket.CloseReason;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.eclipse.jetty.jndi.NamingUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The endpoint as Configurator hands it to every connection, posting to a KairosDB that records the posts. */
class WebSocketEndpointV1Test {

    /**
     * Static and shared by all tests. Each test has to consume exactly the posts it triggers, or
     * later polls read the wrong bodies.
     */
    private static final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
    private static HttpServer kairosdb;
    private static WebSocketEndpointV1 endpoint;

    @BeforeAll
    static void bind() throws Exception {
        // Port 0 lets the operating system choose a free port, which is read back when the URL is
        // bound.
        kairosdb = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        kairosdb.createContext("/api/v1/datapoints", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends the 204 without a body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        kairosdb.start();
        InitialContext context = new InitialContext();
        // The endpoint is expected to read these names: the interval 10 comes back as
        // maxReportIntervalInSeconds in the first reply.
        NamingUtil.bind(context, "metric/kairosdb/url", "http://127.0.0.1:" + kairosdb.getAddress().getPort() + "/");
        NamingUtil.bind(context, "metric/report_interval", 10);
        // rebind replaces any executor already bound under this name.
        context.rebind("java:comp/DefaultManagedScheduledExecutorService", Executors.newScheduledThreadPool(1));
        Configurator configurator = new Configurator();
        endpoint = configurator.getEndpointInstance(WebSocketEndpointV1.class);
        // A second request gives the same instance, which is what lets a session closed on one
        // socket be resumed on another.
        assertSame(endpoint, configurator.getEndpointInstance(WebSocketEndpointV1.class));
    }

    @AfterAll
    static void stop() {
        kairosdb.stop(0);
    }

    /** A websocket session that keeps its user properties and the replies sent to it. */
    private static Session session(List<Bits.ServerMessage> replies) {
        Map<String, Object> properties = new HashMap<>();
        // Every call on the async remote counts as a send, and its first argument is parsed as a
        // ServerMessage.
        RemoteEndpoint.Async remote = (RemoteEndpoint.Async) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { RemoteEndpoint.Async.class },
                (proxy, method, args) -> {
                    replies.add(Bits.ServerMessage.parseFrom((ByteBuffer) args[0]));
                    return null;
                });
        // Only the three methods the endpoint is expected to call are answered. Any other method
        // returns null, which the proxy turns into a NullPointerException for methods with
        // primitive return types.
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Session.class }, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getUserProperties":
                return properties;
            case "getAsyncRemote":
                return remote;
            case "getOpenSessions":
                return java.util.Collections.emptySet();
            default:
                return null;
            }
        });
    }

    private static Bits.ClientMessage launch(String priceModel) {
        Bits.ClientMessage.Builder msg = Bits.ClientMessage.newBuilder();
        // The launch below uses pool indexes 0 to 8: 0 is the price model, 1 and 2 the tracker's
        // tp=http tag, 3 the metric name, 4 and 5 its domain=A tag, 6 and 7 the stub resource, and
        // 8 the host.
        for (String s : new String[] { priceModel, "tp", "http", "rtvs.stub.evt_in", "domain", "A", "stub", "stub1", "host1" }) {
            msg.addStringPool(s);
        }
        // Tracker 1 points at resource index 0, the only entry in the resource pool.
        msg.setTrackerLaunched(Bits.Launch.newBuilder()
                .addTracker(Bits.Tracker.newBuilder().setId(1).setPriceModelString(0).addTags(Bits.MapString.newBuilder().setKeyString(1).setValueString(2))
                        .setResourceIndex(0).setHostString(8))
                .addResourcePool(Bits.Resource.newBuilder().setTypeString(6).setNameString(7)));
        // Metric id 1 is the id that the points from points() use.
        msg.addMetric(Bits.Metric.newBuilder().setId(1).setNameString(3).addTags(Bits.MapString.newBuilder().setKeyString(4).setValueString(5)));
        // Two points, with values 2 and 3, for the one metric.
        return msg.addData(points(2, 3)).build();
    }

    private static Bits.Data points(long... values) {
        Bits.Data.Builder data = Bits.Data.newBuilder().setTrackerId(1);
        for (long v : values) {
            data.addPoint(Bits.Point.newBuilder().setMetricId(1).setLongValue(v));
        }
        return data.build();
    }

    private static JsonNode post() throws Exception {
        // Waits up to 5 seconds for the next body KairosDB received and parses it as the JSON
        // array of data points.
        String json = posted.poll(5, TimeUnit.SECONDS);
        return new ObjectMapper().readTree(json);
    }

    @Test
    void unmeteredPointsArePostedFoldedAndTheFirstReplyCarriesTokenAndIntervals() throws Exception {
        List<Bits.ServerMessage> replies = new ArrayList<>();
        Session session = session(replies);
        endpoint.onOpen(session);
        endpoint.onMessage(session, launch("UNMETERED").toByteArray());

        JsonNode points = post();
        // The values 2 and 3, sent for the same metric, arrive folded into one data point with
        // value 5.
        assertEquals(1, points.size());
        assertEquals("rtvs.stub.evt_in", points.get(0).get("name").asText());
        assertEquals(5, points.get(0).get("value").asLong());
        // The tags merge the metric's domain, the resource name, the tracker's host and the
        // tracker's tp tag.
        assertEquals(new ObjectMapper().readTree("{\"domain\":\"A\",\"name\":\"stub1\",\"host\":\"host1\",\"tp\":\"http\"}"), points.get(0).get("tags"));
        Bits.ServerMessage reply = replies.get(0);
        // Acknowledges client message 1, the only message sent so far.
        assertEquals(1, reply.getAcknowledge());
        assertTrue(reply.hasReconnectToken());
        assertEquals(10, reply.getMaxReportIntervalInSeconds());
        // The test sets no ping interval, so 900 is the endpoint's own value.
        assertEquals(900, reply.getPingIntervalInSeconds());
        assertEquals(0, reply.getTrackerTerminateCount());

        // A data-only message needs no new launch, because tracker 1 and metric 1 are still known
        // to this session.
        endpoint.onMessage(session, Bits.ClientMessage.newBuilder().addData(points(4)).build().toByteArray());
        assertEquals(4, post().get(0).get("value").asLong());
        // The reconnect token comes only in the session's first reply.
        assertFalse(replies.get(1).hasReconnectToken());
    }

    @Test
    void pointsShiftedPastTheirReceiptStayBeforeThoseOfTheNextMessage() throws Exception {
        Session session = session(new ArrayList<>());
        endpoint.onOpen(session);
        ClientSession data = endpoint.getData(session);
        // This overload takes the receipt time in milliseconds, so timestamps can be checked
        // exactly: the first post is stamped 100,000.
        endpoint.onMessage(100_000, data, launch("UNMETERED"), session);
        assertEquals(100_000, post().get(0).get("timestamp").asLong());

        // The first point is 5000 ms past its receipt, and the second has no offset.
        Bits.Data late = Bits.Data.newBuilder().setTrackerId(1).addPoint(Bits.Point.newBuilder().setMetricId(1).setLongValue(1).setTimeOffsetInMs(5000))
                .addPoint(Bits.Point.newBuilder().setMetricId(1).setLongValue(2)).build();
        endpoint.onMessage(100_000, data, Bits.ClientMessage.newBuilder().addData(late).build(), session);
        // The unshifted second point, also received at 100,000, is expected at 105,001, one
        // millisecond after the shifted point at 105,000, so the points keep their order.
        assertEquals(105_001, post().get(1).get("timestamp").asLong());
        endpoint.onMessage(100_000, data, Bits.ClientMessage.newBuilder().addData(points(4)).build(), session);
        // The next message, again received at 100,000, lands at 105,002, after everything already
        // posted for the session.
        assertEquals(105_002, post().get(0).get("timestamp").asLong());
    }

    @Test
    void meteredTrackerIsTerminated() throws Exception {
        List<Bits.ServerMessage> replies = new ArrayList<>();
        Session session = session(replies);
        endpoint.onOpen(session);
        endpoint.onMessage(session, launch("METERED").toByteArray());

        Bits.Terminate terminate = replies.get(0).getTrackerTerminate(0);
        assertEquals(1, terminate.getTrackerId());
        // REQUIRED_ALIAS, because the launch built by launch() sets no alias.
        assertEquals(Bits.Reason.REQUIRED_ALIAS, terminate.getReason());
        // Consumes the body the launch may post, so that a later test does not read it.
        posted.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void resumeWithTheTokenContinuesTheSessionAndAnUnknownTokenResetsIt() throws Exception {
        List<Bits.ServerMessage> first = new ArrayList<>();
        Session closed = session(first);
        endpoint.onOpen(closed);
        endpoint.onMessage(closed, launch("UNMETERED").toByteArray());
        // Consumes the launch's post, so the next read gets the resumed data.
        post();
        // The session is expected to survive an abnormal close, so that it can be resumed.
        endpoint.onClose(closed, new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, null));

        List<Bits.ServerMessage> second = new ArrayList<>();
        Session resumed = session(second);
        endpoint.onOpen(resumed);
        Bits.ClientConnection resume = Bits.ClientConnection.newBuilder().setAction(Bits.Action.RESUME)
                .setReconnectToken(first.get(0).getReconnectToken()).setEarliestResendableMessage(1).build();
        // This data refers to tracker 1 and metric 1, which were defined only on the closed
        // socket. Its value 7 is still posted, which shows the resumed socket carries the earlier
        // state.
        endpoint.onMessage(resumed, Bits.ClientMessage.newBuilder().setConnection(resume).addData(points(7)).build().toByteArray());
        assertEquals(Bits.Action.RESUME, second.get(0).getConnection().getAction());
        assertEquals(7, post().get(0).get("value").asLong());

        List<Bits.ServerMessage> third = new ArrayList<>();
        Session unknown = session(third);
        endpoint.onOpen(unknown);
        // An unknown token is expected to be answered with RESET and a new reconnect token.
        endpoint.onMessage(unknown, Bits.ClientMessage.newBuilder().setConnection(resume.toBuilder().setReconnectToken("unknown")).build().toByteArray());
        assertEquals(Bits.Action.RESET, third.get(0).getConnection().getAction());
        assertTrue(third.get(0).hasReconnectToken());
    }
}
