package com.brameno.ad.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 that serves the bodies a test puts under a path and records each
 * request (path and query, then its headers).
 */
public final class TestServer {

    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, Map<String, List<String>>> requestHeaders = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String request = query == null ? path : path + "?" + query;
            requests.add(request);
            requestHeaders.put(request, exchange.getRequestHeaders());
            String body = bodies.get(path);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            int status = body == null ? 404 : body.startsWith("500") ? 500 : 200;
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Serves body under path; a body that starts with "500" is answered with status 500. */
    public String serve(String path, String body) {
        bodies.put(path, body.replace("{base}", base()));
        return base() + path;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits up to five seconds for a request that starts with prefix. */
    public boolean await(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (String request : requests) {
                if (request.startsWith(prefix)) {
                    return true;
                }
            }
            Thread.sleep(10);
        }
        return false;
    }

    public void stop() {
        server.stop(0);
    }
}
