/*
 * Stand-in for the remote servers of the app (its RSS, podcast and YouTube feeds, the Shoutcast
 * status pages, the episode files and images): a small HTTP server on loopback that serves the
 * files kept under stubs/www, at stubs/www/<host>/<path>. The app's HTTP traffic reaches it as its
 * proxy (the http.proxyHost and http.proxyPort settings), so the app's own URLs stay as they are.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class StandInServer implements HttpHandler {
    private final File root;
    private final HttpServer server;

    private StandInServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Serves the files under root and points the app's HTTP traffic at them. */
    public static StandInServer start(File root) throws IOException {
        StandInServer standIn = new StandInServer(root);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.server.getAddress().getPort()));
        return standIn;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static String typeOf(String name) {
        if (name.endsWith(".xml"))
            return "application/xml";
        if (name.endsWith(".html"))
            return "text/html";
        if (name.endsWith(".mp3"))
            return "audio/mpeg";
        if (name.endsWith(".png"))
            return "image/png";
        return "application/octet-stream";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // A proxied request carries the absolute URL, so its host picks the folder under root; a
        // request without one falls back to the Host header.
        String host = (uri.getHost() != null) ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        File file = new File(new File(root, String.valueOf(host)), uri.getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", typeOf(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
