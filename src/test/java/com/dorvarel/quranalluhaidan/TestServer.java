package com.dorvarel.quranalluhaidan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Loopback HTTP server for tests: each path answers a body, its type and a per-block delay. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    final AtomicInteger requests = new AtomicInteger();

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            Object[] reply = replies.get(exchange.getRequestURI().getPath());
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = (byte[]) reply[1];
            exchange.getResponseHeaders().set("Content-Type", (String) reply[0]);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    Thread.sleep((Long) reply[2]);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    TestServer serve(String path, String type, byte[] body, long delayPerKb) {
        replies.put(path, new Object[] {type, body, delayPerKb});
        return this;
    }

    TestServer serve(String path, String type, String body) {
        return serve(path, type, body.getBytes(StandardCharsets.UTF_8), 0L);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
