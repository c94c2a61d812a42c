/*
 * Makes plain GET requests through HttpDownloader.openConnection and streams bodies with one
 * shared copy loop. get reads the whole body into memory on the calling thread and returns it as
 * text with the final URL. download runs on a new thread, writes the body to a file and reports a
 * start, progress, and then either an error or the completion through the listener.
 */
package com.valretro.common.util;

import com.valretro.thindownload.DownloadRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.util.FileUtils2;
import app.util.HttpDownloader;

/**
 * Plain GET requests over HttpDownloader's connection: a text body, or a file with progress.
 */
public class HttpUtil {

    public static class Response {
        /** The URL after redirects. */
        public String url;
        public String body;
    }

    public interface DownloadListener {
        void onStart();

        void onProgress(long downloadedBytes, long totalBytes, int progress);

        void onComplete(DownloadRequest downloadRequest);

        void onError(int errorCode, String errorMessage);
    }

    public static Response get(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = HttpDownloader.openConnection(url, headers);
        InputStream is = null;
        try {
            is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Passing -1 and no listener means no progress is reported.
            copy(is, bos, -1, null);
            Response r = new Response();
            r.url = conn.getURL().toString();
            // The body is always decoded as UTF-8, whatever charset the server declares.
            r.body = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            return r;
        } finally {
            FileUtils2.closeQuietly(is);
        }
    }

    /**
     * Downloads url to filePath on a new thread; every callback is called on that thread.
     */
    public static void download(String url, Map<String, String> headers, String filePath, DownloadListener listener) {
        new Thread(() -> {
            listener.onStart();
            InputStream is = null;
            OutputStream os = null;
            try {
                HttpURLConnection conn = HttpDownloader.openConnection(url, headers);
                int code = conn.getResponseCode();
                // Error statuses go to onError with the server's code and message; any status
                // below 400 is saved as the body.
                if (code >= 400) {
                    listener.onError(code, conn.getResponseMessage());
                    return;
                }
                is = conn.getInputStream();
                os = new FileOutputStream(filePath);
                // A missing Content-Length gives -1, so the reported percent stays 0 while the
                // byte count still rises.
                copy(is, os, conn.getContentLengthLong(), listener);
            } catch (IOException e) {
                e.printStackTrace();
                // Connection, read and write failures report -1 as the code.
                listener.onError(-1, e.getMessage());
                return;
            } finally {
                FileUtils2.closeQuietly(is, os);
            }
            // Reached only when no error was reported, after both streams are closed.
            listener.onComplete(new DownloadRequest(url, filePath));
        }).start();
    }

    private static void copy(InputStream is, OutputStream os, long total, DownloadListener listener) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
            done += len;
            if (listener != null) {
                // The percent uses long arithmetic: 65536 of 200000 bytes gives 6553600 / 200000 =
                // 32.
                listener.onProgress(done, total, total > 0 ? (int) (done * 100 / total) : 0);
            }
        }
    }
}
