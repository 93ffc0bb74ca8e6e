package com.garsadex.ssl.service.https;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A local server for the HTTP tests: every path answers 200 with what it was sent (method and URI,
 * then the Cookie, X-Test and Content-Type headers, a blank line and the body) and sets the cookie
 * srv=1.
 */
public final class EchoServer {
    private EchoServer() {
    }

    public static HttpServer start() throws IOException {
        // Port 0 takes a free port, and url() reads the actual port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", EchoServer::echo);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void echo(HttpExchange exchange) throws IOException {
        Headers in = exchange.getRequestHeaders();
        // getFirst gives null for a missing header, so the echo shows "null".
        String text = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + "\ncookie=" + in.getFirst("Cookie") + "\nx-test=" + in.getFirst("X-Test")
                + "\ntype=" + in.getFirst("Content-Type") + "\n\n"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Set-Cookie", "srv=1; Path=/");
        // The text always contains the method line, so the length is never 0; this API would read
        // 0 as a chunked body.
        exchange.sendResponseHeaders(200, out.length);
        // Closing the body stream ends the exchange.
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }
}
