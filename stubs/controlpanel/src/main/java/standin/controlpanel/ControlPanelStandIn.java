/*
 * Stand-in for the control panel server, which cannot be had. It serves, over HTTP on 127.0.0.1,
 * GET /domains: the domains of its data file (controlpanel-data.json), each with its environments,
 * components, operations, stub definitions and their live instances, as JSON. Started with a
 * security token, it answers 401 to a request without "Authorization: Bearer TOKEN".
 */
package standin.controlpanel;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ControlPanelStandIn {

    /** Listens on 127.0.0.1 at the port (0: any free one) until stopped; a null token lets every request in. */
    public static HttpServer start(int port, String token, byte[] domains) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/domains", exchange -> {
            if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, domains.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(domains);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Usage: ControlPanelStandIn [PORT [TOKEN [DATA_FILE]]]; port 8089, no token and the bundled data by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        byte[] domains;
        try (InputStream in = args.length > 2 ? new FileInputStream(args[2])
                : ControlPanelStandIn.class.getResourceAsStream("/controlpanel-data.json")) {
            domains = in.readAllBytes();
        }
        start(port, args.length > 1 ? args[1] : null, domains);
        System.out.println("Control panel stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
