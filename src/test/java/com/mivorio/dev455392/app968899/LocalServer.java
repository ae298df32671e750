package com.mivorio.dev455392.app968899;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: an HTTP server on this machine. /audio/NAME?size=N answers N bytes of audio,
 * /html an HTML page, /icy a stream titled 'Live Song', /missing 404, /slow 5 MiB that pause after 2.5 MiB until release().
 */
final class LocalServer implements HttpHandler, AutoCloseable {
    /**
     * 5 MiB is 5242880 bytes; /slow pauses after 2621440 of them.
     */
    static final int SLOW_SIZE = 5 * 1024 * 1024;
    final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;
    volatile String lastAccept;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads back the actual port.
        this(0);
    }

    /** On a given port: 8099 is where the screens' tracks are. */
    LocalServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        released.countDown();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.startsWith("/audio/")) {
                // Takes N as everything after "size=", so the query must be that pair alone; with
                // no query the body is 1000 bytes.
                int size = query != null ? Integer.parseInt(query.substring("size=".length())) : 1000;
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, size);
                out.write(new byte[size]);
            } else if (path.equals("/html")) {
                byte[] page = "<html><body>Sign in</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                out.write(page);
            } else if (path.equals("/icy")) {
                byte[] meta = "StreamTitle='Live Song';".getBytes("UTF-8");
                // The metadata is zero-padded to a multiple of 16: "StreamTitle='Live Song';" is
                // 24 bytes, giving a 32-byte block.
                byte[] block = new byte[(meta.length + 15) / 16 * 16];
                System.arraycopy(meta, 0, block, 0, meta.length);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.getResponseHeaders().set("icy-metaint", "16");
                // A length of 0 sends the body chunked, with no declared length, like a live
                // stream.
                exchange.sendResponseHeaders(200, 0);
                // With icy-metaint 16, 16 audio bytes come first, then one length byte counting
                // 16-byte units (32 / 16 = 2), then the block.
                out.write(new byte[16]);
                out.write(block.length / 16);
                out.write(block);
            } else if (path.equals("/slow")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SLOW_SIZE);
                out.write(new byte[SLOW_SIZE / 2]);
                out.flush();
                halfSent.countDown();
                // Waits at most 20 seconds; if release never comes, the rest of the body is sent
                // anyway.
                released.await(20, TimeUnit.SECONDS);
                out.write(new byte[SLOW_SIZE / 2]);
            } else {
                // -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException | IOException e) {
            // The client went away
        }
    }

    @Override
    public void close() {
        release();
        server.stop(0);
    }
}
