/*
 * Runs each sample's main against an ImsStandIn on port 9999, fed from a bundled properties file,
 * and checks the text the sample prints. The samples report success or failure on System.out
 * rather than by throwing. Each check therefore searches the captured output and passes that
 * output as the assertion message. A last test points the samples at a port where nothing listens,
 * to see their failure banners.
 */
package com.ibm.greenhat.examples.imsconnect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.greenhat.examples.imsconnect.Synccallout.SynccalloutSample;
import com.ibm.greenhat.examples.imsconnect.Type2Command.Type2CommandSample;
import com.ibm.greenhat.examples.imsconnect.phonebook.SimplePhonebookSample;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ims.ImsStandIn;

/** Each sample's main against the IMS stand-in on 127.0.0.1:9999 (SynccalloutSample's MYHOSTNAME). */
class ImsConnectSamplesTest {
    private static ImsStandIn standIn;

    /**
     * Lets a lambda call a main that declares checked exceptions.
     */
    interface Sample {
        void run() throws Exception;
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        Properties data = new Properties();
        try (InputStream in = ImsStandIn.class.getResourceAsStream("/ims-data.properties")) {
            data.load(in);
        }
        // SynccalloutSample and Type2CommandSample run with no arguments, so the port must be the
        // one their defaults point to.
        standIn = new ImsStandIn(9999, data);
        // The server runs on its own thread so the tests can proceed; stopStandIn closes it.
        new Thread(standIn).start();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    static String output(Sample sample) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is swapped only for the sample's run and is restored even if the sample
        // throws, so later tests print normally.
        System.setOut(new PrintStream(bytes, true));
        try {
            sample.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void phonebookSampleDisplaysBothEntries() throws Exception {
        String out = output(() -> SimplePhonebookSample.main(new String[] {"localhost", "9999", "IMS1", "CLIENT03"}));
        // The first name is matched with its trailing blanks, so field padding is checked as well
        // as content.
        assertTrue(out.contains("First Name: FIRST1    \n       Extension: 8-111-1111"), out);
        assertTrue(out.contains("First Name: FIRST2    \n       Extension: 8-111-2222"), out);
        assertTrue(out.contains("Interaction was successful") && !out.contains("Interaction failed"), out);
        assertTrue(out.contains("SimplePhonebookSample completed successfully"), out);
    }

    @Test
    void type2CommandSamplePrintsResponseProperties() throws Exception {
        String out = output(() -> Type2CommandSample.main(new String[0]));
        assertTrue(out.contains(" [PSB     ]  [DFSIVP1]"), out);
        assertTrue(out.contains(" [DATASTORE]  [MYDATASTORENAME]"), out);
        assertTrue(out.contains("1st interaction in Type2CommandTest completed successfully"), out);
        // The spaced-out "2 n d" is matched exactly as the sample prints it.
        assertTrue(out.contains("2 n d interaction in Type2CommandTest completed successfully"), out);
    }

    @Test
    void type2CommandSampleFailsForUnknownDatastore() throws Exception {
        String out = output(() -> Type2CommandSample.main(new String[] {"localhost", "9999", "NOSUCH"}));
        // An unknown datastore makes the first interaction fail, and the sample prints return code
        // 4.
        assertTrue(out.contains("IMS Connect return code from response = [4]"), out);
        assertTrue(out.contains("1st interaction in Type2CommandTest failed to complete successfully"), out);
    }

    @Test
    void synccalloutSampleRetrievesAcksAndResponds() throws Exception {
        String out = output(() -> SynccalloutSample.main(new String[0]));
        assertTrue(out.contains("resumeTpipe interaction was successful") && out.contains("ackNakNeeded = [true]"), out);
        assertTrue(out.contains("ACK interaction was successful"), out);
        assertTrue(out.contains("Callout response to [SYNCH CALLOUT REQUEST FROM IVTNO 1]: [RESPONSE TO SYNCH CALLOUT REQUEST]"), out);
        assertTrue(out.contains("SendOnlyCallout interaction was successful"), out);
    }

    @Test
    void samplesEndInTheirFailureBannerWithoutStandIn() throws Exception {
        String port;
        // Opening and closing a socket on port 0 yields a free port, so nothing is listening there
        // when the samples connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = String.valueOf(socket.getLocalPort());
        }
        String[] args = {"localhost", port};
        assertTrue(output(() -> SimplePhonebookSample.main(args)).contains("SimplePhonebookSample failed to complete successfully"));
        String out = output(() -> Type2CommandSample.main(args));
        assertTrue(out.contains("1st interaction in Type2CommandTest failed to complete successfully"), out);
        assertTrue(out.contains("2 n d interaction in Type2CommandTest failed to complete successfully"), out);
    }
}
