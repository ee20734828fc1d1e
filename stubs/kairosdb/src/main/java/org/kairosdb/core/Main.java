/*
 * Stand-in for the KairosDB server, which no registry serves here. Written from this project's
 * callers alone: KairosWrapper starts it as "org.kairosdb.core.Main -c run -p FILE", the metric
 * server posts data points to /api/v1/datapoints and queries /api/v1/datapoints/query. Points are
 * kept in memory; nothing else of KairosDB's API is offered.
 */
package org.kairosdb.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Reads the properties file given by -p and serves HTTP at its jetty address and port until the JVM ends. */
    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-p".equals(args[i])) {
                try (InputStream in = new FileInputStream(args[i + 1])) {
                    properties.load(in);
                }
            }
        }
        String address = properties.getProperty("kairosdb.jetty.address", "127.0.0.1");
        int port = Integer.parseInt(properties.getProperty("kairosdb.jetty.port", "8080"));
        MemoryDatastore datastore = new MemoryDatastore();

        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/api/v1/datapoints", exchange -> {
            try {
                datastore.add(read(exchange));
                respond(exchange, 204, null);
            } catch (IOException | IllegalArgumentException e) {
                respond(exchange, 400, MAPPER.createObjectNode().putArray("errors").add(String.valueOf(e.getMessage())));
            }
        });
        server.createContext("/api/v1/datapoints/query", exchange -> {
            try {
                respond(exchange, 200, datastore.query(read(exchange), System.currentTimeMillis()));
            } catch (IOException | IllegalArgumentException e) {
                respond(exchange, 400, MAPPER.createObjectNode().putArray("errors").add(String.valueOf(e.getMessage())));
            }
        });
        server.start();
        logger.info("KairosDB stand-in ({}) listening on {}:{}", properties.getProperty("kairosdb.service.datastore"), address, port);
    }

    private static JsonNode read(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new IllegalArgumentException("POST expected");
        }
        try (InputStream in = exchange.getRequestBody()) {
            return MAPPER.readTree(in);
        }
    }

    private static void respond(HttpExchange exchange, int code, JsonNode body) throws IOException {
        logger.debug("{} {} -> {}", exchange.getRequestMethod(), exchange.getRequestURI(), code);
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = MAPPER.writeValueAsBytes(body);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
