/*
 * Checks two client entry points. With the RTVS_METRIC_MODE system property set to off,
 * DefaultSession.getInstance is expected to give Session.NONE: its unmetered trackers hand out
 * Permit.NONE and its metered builders refuse to build. ServerEndpoint.resolve is expected to turn
 * http and https base URIs into ws and wss ones with /v1 added to the path.
 */
package com.ibm.greenhat.metric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.greenhat.metric.client.impl.ServerEndpoint;
import com.ibm.greenhat.quota.PriceModel;

import java.net.URI;

import org.junit.jupiter.api.Test;

class DefaultSessionTest {

    @Test
    void metricModeOffGivesTheSessionThatRefusesMeteredTrackers() {
        // Set before getInstance so that the off mode is seen; the finally block clears it so that
        // other tests run without it.
        System.setProperty("RTVS_METRIC_MODE", "off");
        try {
            Session session = DefaultSession.getInstance();
            assertSame(Session.NONE, session);
            ResourceRef stub = new ResourceRef(new ResourceRef.Type("stub"), "stub1", null);
            Tracker free = session.newTrackerBuilder(PriceModel.UNMETERED, "http", new FreeMetric("in"), new FreeMetric("out"), stub).build();
            assertSame(Permit.NONE, free.newPermit());
            // A PaidMetric under the METERED model is expected to make build throw
            // IllegalStateException.
            Tracker.Builder metered = session.newTrackerBuilder(PriceModel.METERED, "http", new FreeMetric("in"), new PaidMetric("out"), stub);
            assertThrows(IllegalStateException.class, metered::build);
        } finally {
            System.clearProperty("RTVS_METRIC_MODE");
        }
    }

    @Test
    void serverEndpointResolvesHttpToWebSocketVersionPath() {
        assertEquals(URI.create("ws://host:8080/metric/v1"), ServerEndpoint.resolve(URI.create("http://host:8080/metric")));
        // A trailing slash is not doubled and the query is kept: /metric/?a=b becomes
        // /metric/v1?a=b.
        assertEquals(URI.create("wss://host/metric/v1?a=b"), ServerEndpoint.resolve(URI.create("https://host/metric/?a=b")));
        // An empty path becomes /v1.
        assertEquals(URI.create("ws://host/v1"), ServerEndpoint.resolve(URI.create("ws://host")));
        assertThrows(IllegalArgumentException.class, () -> ServerEndpoint.resolve(URI.create("ftp://host/metric")));
    }
}
