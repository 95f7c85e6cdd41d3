/*
 * Runs a real HTTP server on a free loopback port so tests can point the SDK at it. A single
 * handler on the root context takes every path. It adds each request to requests, keeps any
 * non-empty body in posted under its path, then answers from routes. The maps and list are
 * concurrent because the handler runs on the server's own thread while tests read and write them.
 */
package com.dravavo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on 127.0.0.1 for tests: answers each path with the status and body set for it (404
 * otherwise) and records every request as "METHOD /path?query", and POST bodies by path.
 */
public class TestServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, String> posted = new ConcurrentHashMap<>();
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back. A backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            try (InputStream in = exchange.getRequestBody()) {
                byte[] body = in.readAllBytes();
                // Only requests with a body are kept in posted, and a later body on the same path
                // replaces the earlier one.
                if (body.length > 0) {
                    posted.put(path, new String(body, StandardCharsets.UTF_8));
                }
            }
            Object[] route = routes.get(path);
            int status = route == null ? 404 : (Integer) route[0];
            byte[] body = route == null ? new byte[0] : (byte[]) route[1];
            // A length of -1 sends no body, so an empty route or a 404 answers with headers only.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * The handler looks routes up on each request, so a route can be added or replaced after
     * start. The method returns this for chaining.
     */
    public TestServer route(String path, int status, byte[] body) {
        routes.put(path, new Object[]{status, body});
        return this;
    }

    public TestServer route(String path, int status, String body) {
        return route(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
