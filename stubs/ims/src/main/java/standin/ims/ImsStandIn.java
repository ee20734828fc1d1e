/*
 * Stand-in for IMS with IMS Connect, host programs that cannot be had. It answers the IMS Connect
 * API replacement of stubs/imsconnect-api over TCP on 127.0.0.1, in that replacement's framing,
 * from a small data file (ims-data.properties): the IVTNO phonebook transaction, two type-2
 * commands, and synchronous callout requests queued on tpipes.
 */
package standin.ims;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImsStandIn implements Runnable, AutoCloseable {
    private static final Pattern QUERY_TRAN = Pattern.compile("QUERY TRAN NAME\\((\\w+)\\) SHOW\\(ALL\\)");
    private final ServerSocket serverSocket;
    private final Properties data;
    private final Map<String, Deque<String>> callouts = new ConcurrentHashMap<>();

    /** Listens on 127.0.0.1 at the port; serves from the data once run. */
    public ImsStandIn(int port, Properties data) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.data = data;
        for (String name : data.stringPropertyNames()) {
            if (name.startsWith("callout.")) {
                callouts.put(name.substring(8), new ConcurrentLinkedDeque<>(List.of(data.getProperty(name).split(";"))));
            }
        }
    }

    /** Usage: ImsStandIn [PORT [DATA_FILE]]; port 9999 and the bundled data file by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9999;
        Properties data = new Properties();
        try (InputStream in = args.length > 1 ? new FileInputStream(args[1])
                : ImsStandIn.class.getResourceAsStream("/ims-data.properties")) {
            data.load(in);
        }
        ImsStandIn standIn = new ImsStandIn(port, data);
        System.out.println("IMS stand-in listening on 127.0.0.1:" + port);
        standIn.run();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    /** Answers one interaction after another on the socket until the client disconnects. */
    private void serve(Socket socket) {
        String pendingRequest = null;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                String type;
                try {
                    type = in.readUTF();
                } catch (EOFException e) {
                    return;
                }
                String datastore = in.readUTF();
                String clientId = in.readUTF();
                String alternateClientId = in.readUTF();
                String codepage = in.readUTF();
                boolean clientAcks = in.readByte() == 1;
                // The commit mode is read and ignored here, so send-then-commit and
                // commit-then-send requests get the same answer, whereas IMS Connect handles the
                // two modes differently.
                in.readByte(); // commit mode
                StringBuilder input = new StringBuilder();
                for (int i = in.readInt(); i > 0; i--) {
                    byte[] segment = in.readNBytes(in.readInt());
                    if (segment.length > 4) { // an empty segment holds not even its LLZZ
                        input.append(new String(segment, 4, segment.length - 4, codepage));
                    }
                }
                Response response = new Response();
                if (data.getProperty("datastore." + datastore) == null) {
                    response.returnCode = 4;
                } else if (type.equals("SENDRECV")) {
                    phonebook(input.toString(), response);
                } else if (type.equals("TYPE2CMD")) {
                    response.segments.add(type2Command(input.toString()));
                } else if (type.equals("ACK")) {
                    response.returnCode = 40; // acknowledged; one request per retrieval
                } else if (type.equals("RESUMETPIPE")) {
                    Deque<String> queue = callouts.get(alternateClientId.isEmpty() ? clientId : alternateClientId);
                    String request = queue == null ? null : queue.poll();
                    if (request == null) {
                        response.returnCode = 40; // nothing queued before the timeout
                    } else {
                        pendingRequest = request;
                        response.ackNakNeeded = clientAcks;
                        response.asyncOutputAvailable = !queue.isEmpty();
                        response.segments.add(request);
                    }
                } else if (type.equals("SENDONLYCALLOUTRESPONSE")) {
                    System.out.println("Callout response to [" + pendingRequest + "]: [" + input + "]");
                    pendingRequest = null;
                } else {
                    response.returnCode = 8;
                }
                response.write(out, codepage);
            }
        } catch (IOException e) {
            System.out.println("Connection ended: " + e);
        }
    }

    /**
     * IVTNO: trancode, command (8), last name (10), first name (10), extension (10), zip (7);
     * answered by message (40), command, last name, first name, extension, zip, segment number (4).
     */
    private void phonebook(String input, Response response) {
        String text = input.stripLeading();
        int end = text.indexOf(' ') < 0 ? text.length() : text.indexOf(' ');
        if (!text.substring(0, end).equals("IVTNO")) {
            response.returnCode = 8;
            return;
        }
        String fields = pad(text.substring(end).stripLeading(), 45);
        String command = fields.substring(0, 8).trim();
        String lastName = fields.substring(8, 18).trim();
        String entry = data.getProperty("phonebook." + lastName);
        String message;
        String[] values = {"", "", ""};
        // Only DISPLAY is served, unlike the IMS IVTNO sample, which also handles ADD, DELETE,
        // UPDATE and TADD; those commands get INVALID COMMAND here.
        if (!command.equals("DISPLAY")) {
            message = "INVALID COMMAND";
        } else if (entry == null) {
            message = "SPECIFIED PERSON WAS NOT FOUND";
        } else {
            message = "ENTRY WAS DISPLAYED";
            values = entry.split("\\s+", 3);
        }
        response.segments.add(pad(message, 40) + pad(command, 8) + pad(lastName, 10) + pad(values[0], 10)
                + pad(values[1], 10) + pad(values[2], 7) + "0001");
    }

    /** QUERY TRAN NAME(x) SHOW(ALL) and QUERY IMSCON TYPE(DATASTORE) SHOW(ALL), as XML. */
    private String type2Command(String input) {
        String command = input.trim().replaceFirst("^CMD\\((.*)\\)$", "$1").trim().replaceAll("\\s+", " ");
        Matcher tran = QUERY_TRAN.matcher(command);
        List<String> rsps = new ArrayList<>();
        String error = null;
        if (tran.matches()) {
            String properties = data.getProperty("tran." + tran.group(1));
            if (properties == null) {
                error = "Transaction " + tran.group(1) + " is not defined";
            } else {
                rsps.add("TRAN(" + tran.group(1) + ") " + properties);
            }
        } else if (command.equals("QUERY IMSCON TYPE(DATASTORE) SHOW(ALL)")) {
            for (String name : new TreeSet<>(data.stringPropertyNames())) {
                if (name.startsWith("datastore.")) {
                    rsps.add("DATASTORE(" + name.substring(10) + ") " + data.getProperty(name));
                }
            }
        } else {
            // Only the two QUERY commands are known; any other type-2 command, which IMS would
            // run, gets return code 8 with NOTFOUND.
            error = "Command " + command + " is not supported";
        }
        StringBuilder xml = new StringBuilder("<imsout><ctl>");
        xml.append(error == null ? "<rc>00000000</rc><rsn>00000000</rsn>"
                : "<rc>00000008</rc><rsn>00000001</rsn><rsnmsg>NOTFOUND</rsnmsg><rsntxt>" + error + "</rsntxt>");
        xml.append("</ctl><cmdrspdata>");
        rsps.forEach(rsp -> xml.append("<rsp>").append(rsp).append("</rsp>"));
        return xml.append("</cmdrspdata></imsout>").toString();
    }

    private static String pad(String text, int length) {
        return String.format("%-" + length + "s", text).substring(0, length);
    }

    /** Codes, flags and data segments, in the framing the API replacement reads. */
    private static class Response {
        int returnCode;
        boolean ackNakNeeded;
        boolean asyncOutputAvailable;
        final List<String> segments = new ArrayList<>();

        void write(DataOutputStream out, String codepage) throws IOException {
            out.writeInt(returnCode);
            // The reason, RACF and OTMA codes are always 0 and a conversation is never reported,
            // unlike IMS, which sets them on security failures, OTMA sense conditions and
            // conversational transactions.
            out.writeInt(0); // reason code
            out.writeInt(0); // RACF return code
            out.writeInt(0); // OTMA sense code
            out.writeInt(0); // OTMA reason code
            out.writeBoolean(ackNakNeeded);
            out.writeBoolean(asyncOutputAvailable);
            out.writeBoolean(false); // in conversation
            out.writeInt(segments.size());
            for (String segment : segments) {
                byte[] bytes = segment.getBytes(codepage);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }
    }
}
