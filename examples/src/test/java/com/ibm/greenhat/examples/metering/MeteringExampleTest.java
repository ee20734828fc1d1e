/*
 * End-to-end test. It starts the KairosDB replacement through its Main on a free loopback port,
 * then deploys the metric server war in an embedded Jetty on another port, with JNDI entries
 * naming that KairosDB and a report interval of 1. The example then runs with domain A and 5
 * events. The test expects the metered tracker to be refused with ConfigurationException, and it
 * polls KairosDB's query API until each of the two metrics shows the 5 events summed. The war and
 * the env file are found by paths relative to the working directory, so the server module's war
 * must already be built.
 */
package com.ibm.greenhat.examples.metering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.greenhat.metric.client.ConfigurationException;
import com.ibm.greenhat.metric.client.DefaultSession;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.jupiter.api.Test;
import org.kairosdb.core.Main;

/** The example's session reports to the metric server war in Jetty, which posts to the KairosDB replacement. */
class MeteringExampleTest {

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed again so that KairosDB
     * can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Posts a query for the metric over the last hour, limited to tag domain=A and summed in
     * one-hour buckets; the result is the first result's values array of [timestamp, value] pairs,
     * which stays empty until reports arrive.
     */
    private static JsonNode query(int port, String metric) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/v1/datapoints/query").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"start_relative\":{\"value\":1,\"unit\":\"hours\"},\"metrics\":[{\"name\":\"" + metric
                    + "\",\"tags\":{\"domain\":[\"A\"]},\"aggregators\":[{\"name\":\"sum\",\"sampling\":{\"value\":1,\"unit\":\"hours\"}}]}]}").getBytes(StandardCharsets.UTF_8));
        }
        return new ObjectMapper().readTree(connection.getInputStream()).at("/queries/0/results/0/values");
    }

    @Test
    void unmeteredEventsArriveAtKairosdbAndTheMeteredTrackerIsRefused() throws Exception {
        int kairosdb = freePort();
        // The properties file fixes KairosDB's listening address and port for the query calls
        // below.
        File properties = File.createTempFile("kairosdb", ".properties");
        try (FileWriter out = new FileWriter(properties)) {
            out.write("kairosdb.jetty.address=127.0.0.1\nkairosdb.jetty.port=" + kairosdb + "\n");
        }
        Main.main(new String[] { "-c", "run", "-p", properties.getPath() });

        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Jetty's EnvEntry binds itself into JNDI when constructed, so neither object needs to be
        // kept; the war reads them by these names.
        new EnvEntry("metric/kairosdb/url", "http://127.0.0.1:" + kairosdb + "/");
        new EnvEntry("metric/report_interval", 1);
        EnvConfiguration env = new EnvConfiguration();
        env.setJettyEnvXml(new File("../jetty/metric-jetty-env.xml").toURI().toURL());
        WebAppContext metric = new WebAppContext();
        metric.setContextPath("/metric");
        metric.setWar("../007_server/target/metric-server-1.0-SNAPSHOT.war");
        // The plus and annotation configurations are added to Jetty's usual web-app configurations
        // so that the env XML, the JNDI entries and the war's annotations are processed.
        metric.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(), new MetaInfConfiguration(),
                new FragmentConfiguration(), env, new PlusConfiguration(), new AnnotationConfiguration(), new JettyWebXmlConfiguration() });
        server.setHandler(metric);
        server.start();
        try {
            // Jetty was bound to port 0, so the real port is read back from its connector.
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // Set before the session is obtained on the next line, since the example finds the
            // metric server through RTVS_METRIC_URL.
            System.setProperty("RTVS_METRIC_URL", "http://127.0.0.1:" + port + "/metric");
            Exception refusal = MeteringExample.run(DefaultSession.getInstance(), "A", 5, new PrintStream(OutputStream.nullOutputStream()));
            assertInstanceOf(ConfigurationException.class, refusal);

            for (String name : new String[] { "rtvs.stub.evt_in", "rtvs.stub.evt_match" }) {
                JsonNode values = query(kairosdb, name);
                // Reports reach KairosDB asynchronously: the query is retried up to 50 times, 100
                // ms apart, for about 5 s.
                for (int i = 0; values.isEmpty() && i < 50; i++) {
                    Thread.sleep(100);
                    values = query(kairosdb, name);
                }
                // The first bucket's summed value; 5 events with one permit each should give 5 for
                // both metrics.
                assertEquals(5, values.get(0).get(1).asLong(), name);
            }
        } finally {
            server.stop();
        }
    }
}
