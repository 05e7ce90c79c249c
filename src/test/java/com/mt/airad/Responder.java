package com.mt.airad;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * A small ad server of the test's own, made the proxy while it runs: it answers each request
 * with the reply that the test gives for its payload, in the protocol's encryption.
 */
class Responder {
    final List<String> payloads = Collections.synchronizedList(new ArrayList<String>());
    /** The status that each reply carries. */
    volatile int status = 200;
    private final HttpServer server;

    Responder(final Function<String, String> reply) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String payload = TripleDesUtil.decryptText(URLDecoder.decode(form.substring(5), StandardCharsets.UTF_8));
            payloads.add(payload);
            final byte[] body = TripleDesUtil.encryptText(reply.apply(payload)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    void stop() {
        server.stop(0);
        System.setProperty("http.proxyPort", "80");
    }
}
