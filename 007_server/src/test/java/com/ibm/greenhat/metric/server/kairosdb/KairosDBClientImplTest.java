/*
 * Checks that KairosDBClientImpl.addDataPoints returns false, instead of throwing, when a local
 * server on /api/v1/datapoints rejects the post with status 400 and a JSON errors body.
 */
package com.ibm.greenhat.metric.server.kairosdb;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class KairosDBClientImplTest {

    @Test
    void aWriteThatKairosDBRejectsReturnsFalse() throws Exception {
        HttpServer kairosdb = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        kairosdb.createContext("/api/v1/datapoints", exchange -> {
            // The body is read in full before the reply, so the client can finish sending it.
            exchange.getRequestBody().readAllBytes();
            byte[] error = "{\"errors\":[\"metric[0].value cannot be null or empty\"]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(400, error.length);
            exchange.getResponseBody().write(error);
            exchange.close();
        });
        kairosdb.start();
        try {
            // The sample point has no value, which matches the error this server sends back.
            assertFalse(new KairosDBClientImpl(new URL("http://127.0.0.1:" + kairosdb.getAddress().getPort() + "/"))
                    .addDataPoints("[{\"name\":\"rtvs.stub.evt_in\",\"timestamp\":1,\"tags\":{\"domain\":\"A\"}}]"));
        } finally {
            kairosdb.stop(0);
        }
    }
}
