/*
 * Serves the files of a folder over HTTP on a system-chosen loopback port, answering a Range
 * header with status 206 and the requested slice. live.m3u8 is made up on each request from the
 * time since the server was built. Each request's path goes into paths, and each Range header goes
 * into ranges together with its path, in arrival order. Both are CopyOnWriteArrayLists, so handler
 * threads from the cached pool can append while the test thread reads. A query of "whole" makes
 * the server ignore Range and send the full body with status 200.
 */
package com.valretro.download.component;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Loopback HTTP server for the tests: serves files of a folder with Range support, and a growing live playlist. */
public final class MediaServer {
    final File root;
    /**
     * Entries look like "big.bin bytes=1000-".
     */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    public final List<String> paths = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    /**
     * Start time for the live playlist's moving window.
     */
    private final long started = System.nanoTime();

    public MediaServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        paths.add(path);
        byte[] body;
        if (path.equals("live.m3u8")) {
            // a window of three one-second segments that moves on every 600 ms, no end tag
            long first = 1 + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) / 600;
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long i = first; i < first + 3; i++) {
                b.append("#EXTINF:1.0,\nlive").append(i % 4).append(".ts?n=").append(i).append("\n");
            }
            body = b.toString().getBytes("utf-8");
        } else {
            File file = new File(root, path);
            if (!file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null) {
            ranges.add(path + " " + range);
        }
        if (range != null && !"whole".equals(ex.getRequestURI().getQuery())) { // ?whole: a server that ignores Range
            // Reads only one range of the form bytes=s- or bytes=s-e: substring(6) drops "bytes=",
            // and the limit -1 keeps the empty end of an open range.
            String[] se = range.substring(6).split("-", -1);
            int start = Integer.parseInt(se[0]);
            int end = se[1].isEmpty() ? body.length - 1 : Integer.parseInt(se[1]);
            if (start >= body.length) {
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            // The end is inclusive: bytes=1000- on the 10485762-byte big.bin copies 10484762
            // bytes.
            byte[] part = new byte[end - start + 1];
            System.arraycopy(body, start, part, 0, part.length);
            body = part;
            status = 206;
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
