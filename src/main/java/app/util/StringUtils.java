/*
 * Collects string helpers for null-safe comparison, readable sizes, resolving relative URLs
 * against a base, URL-derived file names, MD5 hex digests and URL encoding. urlToFileName builds
 * on getFileName and md5, and resolveUrl relies on UriUtil.parseUri to split the base.
 */
package app.util;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

public class StringUtils {

    /**
     * 判断两个字符串是否相等，可以为null
     */
    public static boolean equalsNullable(String actual, String expected) {
        if (actual == null && expected == null) {
            return true;
        }
        if (actual == null && expected != null) {
            return false;
        }
        if (actual != null && expected == null) {
            return false;
        }
        return actual.equals(expected);
    }

    /**
     * Thresholds are strict, so exactly 1024 bytes prints "1024B"; 1536 gives "1KB" because
     * kilobytes are truncated, and 1572864 gives "1.5MB" with one decimal.
     */
    public static String formatSize(long size) {
        if (size > 1024 * 1024 * 1024) {
            return new DecimalFormat("0.0").format(size / 1024.0d / 1024.0d / 1024.0d) + "GB";
        }
        if (size > 1024 * 1024) {
            return new DecimalFormat("0.0").format(size / 1024.0d / 1024.0d) + "MB";
        }
        if (size > 1024) {
            return (int) (size / 1024.0d) + "KB";
        }
        return (int) size + "B";
    }

    /**
     * Returns null for an empty url, and url unchanged when base is empty or url starts with
     * "http".
     */
    public static String resolveUrl(String base, String url) {
        if (isEmpty(url)) {
            return null;
        }
        if (isEmpty(base)) {
            return url;
        }
        if (url.startsWith("http")) {
            return url;
        }
        if (url.startsWith("/")) {
            Uri uri = UriUtil.parseUri(base);
            int port = uri.getPort();
            String portStr = port > 0 ? ":" + port : "";
            return uri.getScheme() + "://" + uri.getHost() + portStr + url;
        }

        Uri uri = UriUtil.parseUri(base);
        int port = uri.getPort();
        String portStr = port > 0 ? ":" + port : "";
        // A base with no path counts as "/", so the cut below keeps the host.
        String absolute = uri.getScheme() + "://" + uri.getHost() + portStr + (isEmpty(uri.getPath()) ? "/" : uri.getPath());
        absolute = absolute.substring(0, absolute.lastIndexOf("/"));
        return absolute + "/" + url;
    }

    public static String getFileName(String path) {
        String[] seg = Uri.parse(path).getPath().split("/");
        return seg[seg.length - 1];
    }

    /**
     * A file name unique to the URL that keeps its extension (".mp4" when it has none).
     */
    public static String urlToFileName(String url) {
        String name = getFileName(url);
        int dot = name.lastIndexOf('.');
        return md5(url) + (dot >= 0 ? name.substring(dot) : ".mp4");
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        // Unlike the bare "http" prefix test in resolveUrl, this requires the full scheme followed
        // by "://".
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static String md5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(content.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Bytes below 0x10 get a leading zero so each byte always gives two hex digits and
                // the digest is 32 characters.
                if ((b & 0xFF) < 0x10) {
                    hex.append("0");
                }
                hex.append(Integer.toHexString(b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    public static String urlEncode(String key) {
        try {
            return URLEncoder.encode(key, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return key;
        }
    }
}
