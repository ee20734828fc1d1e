/*
 * Runs two trackers against a metric session for one domain. The unmetered tracker is launched,
 * issues and spends one permit per event, and is terminated. The metered tracker's first permit
 * issue runs on a separate thread with a time limit. run returns what stopped that issue: null if
 * quota was granted, otherwise the exception thrown or the timeout. main takes the domain and the
 * event count from its arguments and uses the default session.
 */
package com.ibm.greenhat.examples.metering;

import com.ibm.greenhat.metric.client.ConfigurationException;
import com.ibm.greenhat.metric.client.DefaultSession;
import com.ibm.greenhat.metric.client.FreeMetric;
import com.ibm.greenhat.metric.client.Permit;
import com.ibm.greenhat.metric.client.ResourceRef;
import com.ibm.greenhat.metric.client.Session;
import com.ibm.greenhat.metric.client.Tracker;
import com.ibm.greenhat.quota.PriceModel;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reports a stub's events to the metric server named by RTVS_METRIC_URL: an unmetered tracker
 * records them, a metered one is refused because the server grants no quota.
 * Usage: MeteringExample DOMAIN EVENTS
 */
public class MeteringExample {

    /**
     * How long run waits for the metered permit's issue before recording a TimeoutException.
     */
    private static final long METERED_WAIT_SECONDS = 15;

    public static void main(String[] args) throws Exception {
        // A wrong argument count exits with status 2; a non-numeric event count makes
        // Integer.parseInt throw.
        if (args.length != 2) {
            System.err.println("Usage: MeteringExample DOMAIN EVENTS");
            System.exit(2);
        }
        run(DefaultSession.getInstance(), args[0], Integer.parseInt(args[1]), System.out);
        // The session closes itself through its shutdown hook.
        System.exit(0);
    }

    /**
     * Both trackers share the transport name, the two domain-tagged free metrics (events in and
     * events matched) and the stub resource reference; only the price model differs.
     */
    private static Tracker.Builder builder(Session session, PriceModel priceModel, String domain) {
        Map<String, String> tags = Collections.singletonMap("domain", domain);
        return session.newTrackerBuilder(priceModel, "http_transport", new FreeMetric("rtvs.stub.evt_in", tags),
                new FreeMetric("rtvs.stub.evt_match", tags), new ResourceRef(new ResourceRef.Type("stub"), "example-stub", null));
    }

    /** Returns what refused the metered tracker. */
    public static Exception run(Session session, String domain, int events, PrintStream out) throws Exception {
        Tracker tracker = builder(session, PriceModel.UNMETERED, domain).build();
        session.launched(Collections.singleton(tracker));
        // Each event is one permit, issued and then spent; with 5 events, each metric sees 5.
        for (int i = 0; i < events; i++) {
            Permit permit = tracker.newPermit();
            permit.issue();
            permit.spend();
        }
        session.terminated(Collections.singleton(tracker));
        out.println("Unmetered tracker for domain " + domain + ": " + events + " events issued and spent");

        Exception refusal;
        ExecutorService waiter = Executors.newSingleThreadExecutor();
        try {
            Tracker metered = builder(session, PriceModel.METERED, domain).build();
            session.launched(Collections.singleton(metered));
            // The issue runs on the waiter thread so that a server that never answers cannot hold
            // run for longer than METERED_WAIT_SECONDS.
            Future<?> issued = waiter.submit(() -> {
                metered.newPermit().issue();
                return null;
            });
            issued.get(METERED_WAIT_SECONDS, TimeUnit.SECONDS);
            refusal = null;
            out.println("Metered tracker was granted quota");
        } catch (IllegalStateException e) {
            refusal = e;
        } catch (ExecutionException e) {
            // Unwraps whatever the permit's issue threw on the waiter thread.
            refusal = (Exception) e.getCause();
        } catch (TimeoutException e) {
            refusal = e;
            out.println("No answer from the metric server within " + METERED_WAIT_SECONDS + " s");
        } finally {
            // shutdownNow interrupts an issue still pending after a timeout so the thread does not
            // outlive run.
            waiter.shutdownNow();
        }
        // Only these two kinds print a refusal; a timeout has already printed its own line, and
        // other causes are returned without any output.
        if (refusal instanceof ConfigurationException || refusal instanceof IllegalStateException) {
            out.println("Metered tracker refused: " + refusal);
        }
        return refusal;
    }
}
