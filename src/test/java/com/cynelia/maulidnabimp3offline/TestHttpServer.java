/*
 * Serves canned HTTP replies on the loopback interface. Tests fill a path-to-reply table with
 * reply, and the server's single handler reads that table on each request, so replies can be added
 * after the server starts. A path with no reply gets a 404 with no body. url builds request URLs
 * from the port the system picked, and close stops the server at once.
 */
package com.cynelia.maulidnabimp3offline;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A local HTTP server on 127.0.0.1 (ephemeral port) for tests; it serves the replies that a test puts in. */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Each value is {status, content type, body}. The map is concurrent because the handler reads
     * it on a server thread while the test thread writes to it.
     */
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();

    TestHttpServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            Object[] reply = replies.get(exchange.getRequestURI().getPath());
            int status = reply == null ? 404 : (Integer) reply[0];
            byte[] body = reply == null ? new byte[0] : (byte[]) reply[2];
            if (reply != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) reply[1]);
            }
            // A length of -1 tells HttpServer that no body follows; an empty body, such as a
            // 404's, is sent this way.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves body with the given status and content type at path. */
    TestHttpServer reply(String path, int status, String contentType, byte[] body) {
        replies.put(path, new Object[] {status, contentType, body});
        return this;
    }

    TestHttpServer reply(String path, String contentType, String body) {
        return reply(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The full URL of a path on this server. */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
