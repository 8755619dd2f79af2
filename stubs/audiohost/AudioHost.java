/*
 * Stand-in for the public Quran audio hosts (mp3quran.net, everyayah.com), which cannot be reached
 * here: serves the files of one folder by URL path on 127.0.0.1 as audio/mpeg, for GET.
 * Tests point the app's upstream data source at it.
 */
package audiohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class AudioHost {
    private final Path folder;
    private HttpServer server;

    public AudioHost(Path folder) { this.folder = folder.toAbsolutePath().normalize(); }

    /** Starts serving on the given loopback port; 0 picks a free one. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) { exchange.sendResponseHeaders(404, -1); return; }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } finally {
            exchange.close();
        }
    }
}
