package jp.pelleria;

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
 * A small HTTP server of the test's own on 127.0.0.1, port 80: serves given bodies by path and
 * records requests. Port 80, since the app builds its server URLs with Uri.Builder.authority,
 * which would encode the ':' of a port.
 */
public class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public TestServer() throws IOException {
        // Binding port 80 fails while another server holds it, so each test closes its server
        // before making the next. A backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The full URI is recorded with its query, so tests can check suffixes such as ?v=7.
            requests.add(exchange.getRequestURI().toString());
            byte[] body = bodies.get(path);
            // An unserved path answers 500 with "error", which the failure cases rely on.
            int status = body == null ? 500 : 200;
            if (body == null) body = "error".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public TestServer serve(String path, String body) {
        return serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public TestServer serve(String path, byte[] body) {
        bodies.put(path, body);
        return this;
    }

    public String origin() {
        return "http://127.0.0.1";
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
