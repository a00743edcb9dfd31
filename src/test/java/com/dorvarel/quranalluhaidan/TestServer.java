/*
 * A loopback HttpServer on a port picked by the system that serves canned replies keyed by exact
 * request path. It counts every request in requests. Tests register replies with serve, mark a
 * path for one half-sent reply with cutOnce, build feed bodies with rss, and route the app through
 * it with asProxy. Replies and cut marks live in concurrent collections that the handler reads on
 * each request, so a test can swap or remove a body between requests.
 */
package com.dorvarel.quranalluhaidan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Loopback HTTP server for tests: each path answers a body, its type and a per-block delay. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Each value holds the content type as a String, the body as a byte array and the delay per
     * 1024-byte block as a Long; the handler casts by these positions.
     */
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    /**
     * remove in the handler returns true only once per mark, so each cutOnce call truncates
     * exactly one request.
     */
    private final Set<String> cutOnce = ConcurrentHashMap.newKeySet();
    /**
     * Counts every request, including 404s and cut replies; tests compare it to prove a fetch did
     * or did not happen.
     */
    final AtomicInteger requests = new AtomicInteger();

    TestServer() {
        try {
            // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            Object[] reply = replies.get(exchange.getRequestURI().getPath());
            if (reply == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = (byte[]) reply[1];
            exchange.getResponseHeaders().set("Content-Type", (String) reply[0]);
            if (cutOnce.remove(exchange.getRequestURI().getPath())) {
                // A length of 0 selects chunked transfer, so there is no declared size and the
                // half body looks like a valid start until the connection breaks.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped"); // the server closes it mid-body
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes 1024-byte blocks and sleeps after each one. For example, 2500 bytes at
                // 100 ms per block are sent as 1024, 1024 and 452 bytes over about 300 ms.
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

    /**
     * delayPerKb is in milliseconds, applied after every block including the last; the String
     * overload passes 0.
     */
    TestServer serve(String path, String type, byte[] body, long delayPerKb) {
        replies.put(path, new Object[] {type, body, delayPerKb});
        return this;
    }

    /** The next request for the path gets half its body, then the connection drops. */
    TestServer cutOnce(String path) {
        cutOnce.add(path);
        return this;
    }

    TestServer serve(String path, String type, String body) {
        return serve(path, type, body.getBytes(StandardCharsets.UTF_8), 0L);
    }

    /** An RSS feed of episodes 1..count, newest first, each with an enclosure on the app's host. */
    static String rss(String title, int count) {
        StringBuilder items = new StringBuilder();
        // Counts down so episode count comes first. i is also the day of the month in January, so
        // counts run from 1 to 31.
        for (int i = count; i >= 1; i--)
            items.append("<item><title>Episode ").append(i).append("</title><guid>ep").append(i)
                    .append("</guid><link>http://quranalluhaidan.example/ep").append(i)
                    .append("</link><description>About episode ").append(i).append("</description><pubDate>")
                    .append(String.format("Mon, %02d Jan 2024 10:00:00 +0000", i)).append("</pubDate>")
                    .append("<enclosure url=\"http://quranalluhaidan.example/audio/episode").append(i)
                    .append(".mp3\" type=\"audio/mpeg\"/></item>");
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><link>http://quranalluhaidan.example/</link>" + items + "</channel></rss>";
    }

    /** Points the app's HTTP traffic at this server, as the start command's setting does. */
    TestServer asProxy() {
        // These are JVM-wide properties, so only one server should be the proxy at a time; close
        // clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    TestServer remove(String path) {
        replies.remove(path);
        return this;
    }

    /**
     * A direct address to this server, for requests that do not go through the proxy settings.
     */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // A delay of 0 stops without waiting for exchanges still in progress.
        server.stop(0);
    }
}
