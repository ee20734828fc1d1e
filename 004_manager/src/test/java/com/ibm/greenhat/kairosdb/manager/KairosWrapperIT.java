/*
 * Starts the manager web application from the war directory under target in an embedded Jetty
 * server, after binding the JNDI names it reads. It then checks the child process the application
 * launches. The child's port comes from the bound Jetty URL, so tests reach it directly over HTTP.
 * They find the child among the system's processes by its org.kairosdb.core.Main argument. Each
 * test binds its own names, and stop shuts Jetty down after each test, which the first test shows
 * also ends the child.
 */
package com.ibm.greenhat.kairosdb.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.eclipse.jetty.jndi.NamingUtil;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs the manager war, as built, in Jetty with its JNDI names bound. */
class KairosWrapperIT {

    /**
     * Every name the tests may bind; bind unbinds all of them first, so no value from an earlier
     * test is left in the shared initial context.
     */
    private static final List<String> NAMES = Arrays.asList(Jndi.KAIROSDB_JETTY_URL, Jndi.KAIROSDB_H2_DATABASE_PATH,
            Jndi.KAIROSDB_CASSANDRA_HOST_LIST, Jndi.KAIROSDB_JAVA_OPTS, Jndi.KAIROSDB_LOG_DIR);

    private Server server;
    private WebAppContext manager;
    /**
     * Picked once per test instance, so each test's child listens on its own port.
     */
    private final int childPort = freePort();

    private static int freePort() {
        // The port is released when the socket closes, so it is free but not reserved until the
        // child binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bind(Map<String, Object> entries) throws NamingException {
        InitialContext context = new InitialContext();
        for (String name : NAMES) {
            try {
                context.unbind(name);
            } catch (NamingException e) {
                // not bound
            }
        }
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            NamingUtil.bind(context, entry.getKey(), entry.getValue());
        }
    }

    private void start(Map<String, Object> entries) throws Exception {
        bind(entries);
        // Port 0 on the loopback address lets the system choose Jetty's own port; the tests talk
        // only to the child.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        manager = new WebAppContext();
        manager.setContextPath("/kairosdb");
        manager.setWar("target/it-kairosdb-manager-1.0-SNAPSHOT");
        server.setHandler(manager);
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The three entries an H2 setup needs, plus extra key and value pairs taken two at a time from
     * more; a pair replaces the default for the same key.
     */
    private Map<String, Object> h2(Object... more) {
        Map<String, Object> entries = new java.util.HashMap<>(Map.of(Jndi.KAIROSDB_JETTY_URL, "http://127.0.0.1:" + childPort + "/",
                Jndi.KAIROSDB_H2_DATABASE_PATH, "target/h2db", Jndi.KAIROSDB_LOG_DIR, "target"));
        for (int i = 0; i < more.length; i += 2) {
            entries.put((String) more[i], more[i + 1]);
        }
        return entries;
    }

    private static ProcessHandle child() {
        // Takes the first process whose arguments include org.kairosdb.core.Main, and throws if
        // there is none.
        return ProcessHandle.allProcesses().filter(p -> Arrays.asList(p.info().arguments().orElse(new String[0])).contains("org.kairosdb.core.Main"))
                .findFirst().orElseThrow();
    }

    private static Properties overlay(ProcessHandle child) throws IOException {
        List<String> args = Arrays.asList(child.info().arguments().get());
        Properties properties = new Properties();
        // The child gets its properties file as the argument after -p; the tests read the chosen
        // datastore settings from it.
        try (InputStream in = new FileInputStream(args.get(args.indexOf("-p") + 1))) {
            properties.load(in);
        }
        return properties;
    }

    private String post(String path, String json) throws IOException, InterruptedException {
        // The child may still be starting, so a refused connection is retried every 200 ms; after
        // 101 retries, about 20 seconds, the exception is rethrown.
        for (int attempt = 0;; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + childPort + path).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            } catch (java.net.ConnectException e) {
                if (attempt > 100) {
                    throw e;
                }
                Thread.sleep(200);
                continue;
            }
            int code = connection.getResponseCode();
            // A 204 answer has no body, so it is reported as the text 204; a success with a body
            // returns that body.
            return code == 204 ? "204" : new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void initStartsTheChildThatAnswersAndDestroyStopsIt() throws Exception {
        start(h2());
        long now = System.currentTimeMillis();
        // A point written now must come back from a query over the last week, with its timestamp
        // and value.
        assertEquals("204", post("/api/v1/datapoints", "[{\"name\":\"rtvs.stub.evt_in\",\"timestamp\":" + now + ",\"value\":3,\"tags\":{\"domain\":\"A\"}}]"));
        String result = post("/api/v1/datapoints/query", "{\"start_relative\":{\"value\":\"1\",\"unit\":\"weeks\"},\"metrics\":[{\"name\":\"rtvs.stub.evt_in\"}]}");
        assertEquals("{\"queries\":[{\"results\":[{\"name\":\"rtvs.stub.evt_in\",\"tags\":{\"domain\":[\"A\"]},\"values\":[[" + now + ",3]]}]}]}", result);
        ProcessHandle child = child();
        assertEquals("org.kairosdb.datastore.h2.H2Module", overlay(child).getProperty("kairosdb.service.datastore"));
        // The test JVM's environment holds _JAVA_OPTIONS, yet the child's environment, read from
        // /proc, does not, so the variable is not passed down.
        assertEquals("-Dmanager.inherited=1", System.getenv("_JAVA_OPTIONS"));
        assertFalse(new String(Files.readAllBytes(Paths.get("/proc/" + child.pid() + "/environ"))).contains("_JAVA_OPTIONS="));

        // Stopping Jetty must also end the child and free its port.
        server.stop();
        assertFalse(child.isAlive());
        assertThrows(java.net.ConnectException.class, () -> new java.net.Socket("127.0.0.1", childPort).close());
    }

    @Test
    void aWarWithoutALoggingFolderStillStartsTheChild() throws Exception {
        Path logging = Paths.get("target/it-kairosdb-manager-1.0-SNAPSHOT/WEB-INF/kairosdb/conf/logging");
        Path aside = logging.resolveSibling("logging-aside");
        // The logging folder is moved aside and restored in finally, so later tests see the war
        // unchanged.
        Files.move(logging, aside);
        try {
            start(h2());
            assertNull(manager.getUnavailableException());
            assertEquals("204", post("/api/v1/datapoints", "[{\"name\":\"rtvs.stub.evt_in\",\"timestamp\":1,\"value\":3}]"));
        } finally {
            Files.move(aside, logging);
        }
    }

    @Test
    void cassandraIsChosenOverH2AndJavaOptionsAreSplitOnBlanks() throws Exception {
        // The leading and doubled blanks in the options must not become empty arguments, and the
        // two options must stay adjacent and in order.
        start(h2(Jndi.KAIROSDB_CASSANDRA_HOST_LIST, "127.0.0.1:9160", Jndi.KAIROSDB_JAVA_OPTS, " -Xmx64m  -Dmanager.test=1"));
        ProcessHandle child = child();
        Properties overlay = overlay(child);
        assertEquals("org.kairosdb.datastore.cassandra.CassandraModule", overlay.getProperty("kairosdb.service.datastore"));
        assertEquals("127.0.0.1:9160", overlay.getProperty("kairosdb.datastore.cassandra.host_list"));
        List<String> args = Arrays.asList(child.info().arguments().get());
        assertTrue(args.indexOf("-Xmx64m") + 1 == args.indexOf("-Dmanager.test=1"));
        assertFalse(args.contains(""));
    }

    @Test
    void initFailsWithoutADatastoreOrWithAQuotedJavaOption() throws Exception {
        // Only the URL is bound, so init fails and the web context records the error instead of
        // Jetty failing to start.
        start(Map.of(Jndi.KAIROSDB_JETTY_URL, "http://127.0.0.1:" + childPort + "/"));
        assertEquals("Either H2 or Cassandra must be configured in JNDI", manager.getUnavailableException().getMessage());
        server.stop();

        start(h2(Jndi.KAIROSDB_JAVA_OPTS, "-Dname=\"a b\""));
        assertTrue(manager.getUnavailableException().getMessage().startsWith("JNDI key kairosdb/java_opts contains quote"));
    }

    @Test
    void lookupTurnsAStringIntoAUrlAndRefusesOtherTypes() throws Exception {
        // The log dir is bound to a number and the Java options to text that is not a URL, to
        // exercise lookup's type checks. The H2 path stays unbound because bind clears every
        // listed name.
        bind(Map.of(Jndi.KAIROSDB_JETTY_URL, "http://127.0.0.1:1/", Jndi.KAIROSDB_LOG_DIR, 5, Jndi.KAIROSDB_JAVA_OPTS, "no url"));
        assertEquals(new URL("http://127.0.0.1:1/"), Jndi.lookup(Jndi.KAIROSDB_JETTY_URL, URL.class));
        assertThrows(IllegalArgumentException.class, () -> Jndi.lookup(Jndi.KAIROSDB_LOG_DIR, String.class));
        IllegalArgumentException malformed = assertThrows(IllegalArgumentException.class, () -> Jndi.lookup(Jndi.KAIROSDB_JAVA_OPTS, URL.class));
        assertInstanceOf(MalformedURLException.class, malformed.getCause());
        assertThrows(IllegalArgumentException.class, () -> Jndi.lookup(Jndi.KAIROSDB_H2_DATABASE_PATH, String.class));
    }
}
