/*
 * Performs HTTP GET requests with browser-like headers and WebView cookies. openConnection
 * prepares an unconnected request used by both downloadFile, which streams the body into a file on
 * the caller's thread, and fetchHeaders, which reads response headers on a new thread.
 */
package app.util;

import android.util.Log;
import android.webkit.CookieManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class HttpDownloader {

    private static final String TAG = "k";

    /**
     * Adds entries to the caller's header map when one is given: a default User-Agent unless one
     * is present, Accept-Encoding set to identity, and, when WebView holds one, the cookie for the
     * URL, which replaces any Cookie entry. The URL is trimmed for the connection, but the cookie
     * lookup and log use the untrimmed string.
     */
    public static HttpURLConnection openConnection(String urlString, Map<String, String> headers) throws IOException {

        URL url = new URL(urlString.trim());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(20 * 1000);
        conn.setReadTimeout(20 * 1000);

        if (headers == null)
            headers = new HashMap<>();

        if (!headers.containsKey("User-Agent"))
            headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Mobile Safari/537.36");

        // 阻止压缩编码
        headers.put("Accept-Encoding", "identity");

        // 获取 Cookie
        String cookie = CookieManager.getInstance().getCookie(urlString);
        if (!StringUtils.isEmpty(cookie))
            headers.put("Cookie", cookie);

        // 设置请求头
        for (String key : headers.keySet())
            conn.setRequestProperty(key, headers.get(key));

        // 打印日志（不包含 Cookie）
        Map<String, String> logHeaders = new HashMap<>(headers);
        logHeaders.keySet().removeIf(key -> key != null && key.equalsIgnoreCase("Cookie"));
        JSONObject jsonLog = new JSONObject();
        jsonLog.put("url", urlString);
        jsonLog.put("header", logHeaders);
        Log.d(TAG, "下载文件: \n" + JSON.toJSONString(jsonLog, true));

        return conn;
    }

    /**
     * Deletes any existing file at tempFile, then copies the body into it in reads of up to 1 MiB.
     * On failure the exception propagates after both streams are closed, leaving whatever was
     * written.
     */
    public static String downloadFile(String url, Map<String, String> headers, String tempFile, Consumer<Long> callback) throws IOException {

        File file = new File(tempFile);
        if (file.exists())
            file.delete();

        InputStream is = null;
        FileOutputStream fos = null;

        try {
            HttpURLConnection conn = HttpDownloader.openConnection(url, headers);

            conn.connect();
            is = conn.getInputStream();

            // 下载文件
            fos = new FileOutputStream(tempFile);
            byte[] buffer = new byte[1024 * 1024];
            int len;

            while ((len = is.read(buffer)) != -1) {

                fos.write(buffer, 0, len);

                // The callback gets each read's byte count, not a running total; a 2.5 MiB body
                // read in full buffers yields 1048576, 1048576 and 524288.
                if (callback != null) {
                    callback.accept((long) len);
                }
            }
            fos.flush();
            Log.d(TAG, "下载文件成功: " + url);

            // 获取跳转后的 URL
            return conn.getURL().toString();
        } finally {

            FileUtils2.closeQuietly(is, fos);
        }
    }

    /**
     * Returns immediately; the callback runs later on the new background thread, with the first
     * value of each named header, or with null if anything fails.
     */
    public static void fetchHeaders(String url, Map<String, String> headers, Consumer<Map<String, String>> callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpURLConnection conn = HttpDownloader.openConnection(url, headers);

                    Map<String, String> respHeaders = new HashMap<>();
                    Map<String, List<String>> fields = conn.getHeaderFields();
                    for (String key : fields.keySet()) {
                        // HttpURLConnection reports the status line under a null key, which this
                        // skips.
                        if (StringUtils.isEmpty(key))
                            continue;
                        respHeaders.put(key, fields.get(key).get(0));
                    }
                    conn.disconnect();

                    // 日志中不输出 Set-Cookie
                    Map<String, String> logHeaders = new HashMap<>(respHeaders);
                    logHeaders.keySet().removeIf(key -> key.equalsIgnoreCase("Set-Cookie"));
                    Log.d(TAG, "读取响应头:" + JSON.toJSONString(logHeaders, true));
                    callback.accept(respHeaders);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.accept(null);
                }
            }
        }).start();
    }
}
