/*
 * A stand-in for the ad server, written for this project: the real server cannot be had here.
 * Run: java stubs/AdServer.java PORT FOLDER
 * Serves the files of FOLDER on http://127.0.0.1:PORT/<file>, with each "{base}" in them replaced
 * by http://127.0.0.1:PORT; answers 200 with an empty body for any path under /track/ (tracking
 * hits), 404 for a missing file, and prints one line per request: method, path and query.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/AdServer.java PORT FOLDER");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        String base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("stand-in: " + exchange.getRequestMethod() + " " + path
                    + (query == null ? "" : "?" + query));
            System.out.flush();
            if (path.startsWith("/track/")) {
                reply(exchange, 200, new byte[0], "text/plain");
                return;
            }
            Path file = folder.resolve(path.substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                reply(exchange, 404, new byte[0], "text/plain");
                return;
            }
            String body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{base}", base);
            reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8), type(path));
        });
        server.start();
        System.out.println("stand-in: serving " + folder + " on " + base);
        System.out.flush();
    }

    static String type(String path) {
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".xml")) return "application/xml";
        if (path.endsWith(".html")) return "text/html";
        return "text/plain";
    }

    static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
