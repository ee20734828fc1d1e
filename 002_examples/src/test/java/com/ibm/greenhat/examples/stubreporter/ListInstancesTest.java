/*
 * Runs the stub report end to end against an HTTP server from ControlPanelStandIn.start, on a free
 * port, with a token and bundled JSON data. One test checks the printed report; the other checks
 * that gathering fails with HTTP 401 when the token is missing or wrong.
 */
package com.ibm.greenhat.examples.stubreporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.greenhat.examples.stubreporter.model.Server;
import com.ibm.greenhat.examples.util.ArgumentParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.controlpanel.ControlPanelStandIn;

/** The report of the control panel stand-in's bundled data, gathered with its security token. */
class ListInstancesTest {
    private static HttpServer controlPanel;
    private static String url;

    @BeforeAll
    static void startControlPanel() throws IOException {
        try (InputStream in = ControlPanelStandIn.class.getResourceAsStream("/controlpanel-data.json")) {
            // Port 0 lets the system pick a free port, and the token given here is the one the
            // report must send.
            controlPanel = ControlPanelStandIn.start(0, "s3cret", in.readAllBytes());
        }
        url = "http://127.0.0.1:" + controlPanel.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopControlPanel() {
        controlPanel.stop(0);
    }

    @Test
    void reportListsEveryLiveInstanceUnderComponentsAndOperations() {
        PrintStream out = System.out;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // The report goes to System.out, so it is captured here, and the real stream is restored
        // in finally.
        System.setOut(new PrintStream(report, true));
        try {
            ListInstances.main(new String[] {"-u", url, "-st", "s3cret"});
        } finally {
            System.setOut(out);
        }
        // Tab-separated, one row per live instance; a stub of the component itself has an empty
        // Operation column.
        assertEquals("Domain\tEnvironment\tComponent\tOperation\tName\tVersion\tStatus\n"
                + "Banking\tDevelopment\tAccounts\t\tAccountsStub\t1.0\tReady\n"
                + "Banking\tDevelopment\tAccounts\tgetBalance\tBalanceStub\t2.1\tReady\n"
                + "Banking\tDevelopment\tAccounts\tgetBalance\tBalanceStub\t2.1\tStarting\n"
                + "Retail\tTest\tOrders\tplaceOrder\tOrderStub\t3.0\tReady\n", report.toString());
    }

    @Test
    void gatheringFailsWithoutTheRightToken() throws Exception {
        for (String[] args : new String[][] {{"-u", url}, {"-u", url, "-st", "wrong"}}) {
            Server server = new Server();
            ArgumentParser parser = new ArgumentParser("test");
            parser.addArguments(server.getArgs());
            parser.parse(args);
            IOException refused = assertThrows(IOException.class, () -> new RTCPStubDataGatherer(server).populate());
            // The message comes from HttpURLConnection and names the URL with domains appended
            // after the trailing slash.
            assertEquals("Server returned HTTP response code: 401 for URL: " + url + "domains", refused.getMessage());
        }
    }
}
