/*
 * Runs a local HTTP server that serves a fixed byte array to tests. The constructor registers one
 * handler for all paths and starts it on a free port, url builds addresses from that port, and
 * close stops it. Each 200 response is written in two halves, and /slow.mp3 waits on the shared
 * release latch between them.
 */
package com.zendero.BTSnewsong;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the tests: /song.mp3 and /slow.mp3 answer the song's bytes as
 * audio/mpeg, /page.html an HTML page, anything else 404.
 */
final class SongServer implements AutoCloseable {

    static final byte[] SONG = new byte[50000];

    static {
        for (int i = 0; i < SONG.length; i++) {
            // Index 9 gives 279, which the cast wraps to 23.
            SONG[i] = (byte) (i * 31);
        }
    }

    /**
     * One countDown frees every waiting /slow.mp3 response; without it, each one waits 10 seconds
     * and then finishes anyway.
     */
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    SongServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/page.html") ? "<html></html>".getBytes("UTF-8") : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            int code = path.equals("/song.mp3") || path.equals("/slow.mp3") || path.equals("/page.html") ? 200 : 404;
            // A length of -1 means no body; for the 50000-byte song each half is 25000 bytes.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    // /slow.mp3 sends its second half only once the test releases it
                    if (path.equals("/slow.mp3")) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(body, body.length / 2, body.length - body.length / 2);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
