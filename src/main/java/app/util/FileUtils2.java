/*
 * Provides file helpers for local paths and content Uris: copying with progress, collision-free
 * naming, recursive delete and size, zip extraction, and text read and write through a
 * ContentResolver. A static table keyed by lower-case dotted extension backs both directions of
 * MIME lookup, getMimeType from a name to a type and findExtension from a type string back to an
 * extension. The copy methods report progress as a running byte total after each buffer written,
 * and I/O errors reach the caller as IOException.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils2 {
    /**
     * Keys are lower-case extensions with a leading dot, values are MIME types; several extensions
     * share "text/plain", so a type does not map back to a single extension.
     */
    private static final Map<String, String> mimeTypes;

    static {
        mimeTypes = new HashMap<>();
        mimeTypes.put(".apk", "application/vnd.android.package-archive");
        mimeTypes.put(".pdf", "application/pdf");
        mimeTypes.put(".zip", "application/zip");
        mimeTypes.put(".rar", "application/x-rar-compressed");
        mimeTypes.put(".tar", "application/x-tar");
        mimeTypes.put(".gz", "application/x-gzip");
        mimeTypes.put(".jar", "application/java-archive");
        mimeTypes.put(".7z", "application/x-7z-compressed");
        mimeTypes.put(".dll", "application/x-msdownload");
        mimeTypes.put(".exe", "application/octet-stream");
        mimeTypes.put(".doc", "application/msword");
        mimeTypes.put(".docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimeTypes.put(".xls", "application/vnd.ms-excel");
        mimeTypes.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mimeTypes.put(".ppt", "application/vnd.ms-powerpoint");
        mimeTypes.put(".pptx",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation");

        mimeTypes.put(".gif", "image/gif");
        mimeTypes.put(".jpg", "image/jpg");
        mimeTypes.put(".jpeg", "image/jpeg");
        mimeTypes.put(".png", "image/png");
        mimeTypes.put(".svg", "image/svg+xml");

        mimeTypes.put(".3gp", "video/3gpp");
        mimeTypes.put(".m3u", "audio/x-mpegurl");
        mimeTypes.put(".m3u8", "application/x-mpegurl");
        mimeTypes.put(".mp4", "video/mp4");
        mimeTypes.put(".mpeg", "video/mpeg");
        mimeTypes.put(".avi", "video/x-msvideo");
        mimeTypes.put(".ts", "video/mp2t");
        mimeTypes.put(".mkv", "video/x-matroska");
        mimeTypes.put(".webm", "video/webm");
        mimeTypes.put(".rmvb", "audio/x-pn-realaudio");
        mimeTypes.put(".flv", "video/x-flv");

        mimeTypes.put(".aac", "audio/aac");
        mimeTypes.put(".aacp", "audio/aacp");
        mimeTypes.put(".ogg", "audio/ogg");
        mimeTypes.put(".mp3", "audio/x-mpeg");
        mimeTypes.put(".flac", "audio/flac");
        mimeTypes.put(".wav", "audio/x-wav");
        mimeTypes.put(".wma", "audio/x-ms-wma");

        mimeTypes.put(".xml", "text/plain");
        mimeTypes.put(".html", "text/html");
        mimeTypes.put(".txt", "text/plain");
        mimeTypes.put(".sh", "text/plain");
        mimeTypes.put(".log", "text/plain");
        mimeTypes.put(".css", "text/css");
        mimeTypes.put(".js", "application/x-javascript");
        mimeTypes.put(".json", "application/json");
    }

    /**
     * Closes each non-null argument in order; an IOException from one is printed and the remaining
     * ones are still closed.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 128 KiB chunks; with a callback and full reads, a 300 KiB file reports 131072,
     * 262144 and then 307200.
     */
    public static void copyFile(String fromPath, String toPath, boolean override,
            Consumer<Long> copyingCallback)
            throws IOException {
        File s = new File(fromPath);
        File t = new File(toPath);

        // With override false an existing target is kept as it is and nothing is copied.
        if (t.exists()) {
            if (override) {
                t.delete();
            } else {
                return;
            }
        } else {
            // Parent folders are created only when the target does not exist yet, since an
            // existing target already has them.
            File parent = t.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
        }

        // try-with-resources closes both streams even when a read or write throws, and the
        // exception then reaches the caller.
        try (InputStream is = new FileInputStream(s); OutputStream os = new FileOutputStream(
                t)) {
            byte[] buf = new byte[1024 * 128];
            long total = 0;
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                if (copyingCallback != null) {
                    total += len;
                    copyingCallback.accept(total);
                }
            }

            os.flush();
        }
    }

    /**
     * Picks a name not yet present in path, which is joined by plain concatenation and so must end
     * with a separator; name must contain a dot, or the first substring call throws. With "a.mp4"
     * and "a(1).mp4" present, the loop returns "a(2).mp4". Being synchronized only orders
     * concurrent calls; no file is created, so the name stays free only until someone else takes
     * it.
     */
    public static synchronized String uniqueFileName(String path, String name) {
        String pre = name.substring(0, name.lastIndexOf("."));
        String suffix = name.substring(name.lastIndexOf("."));
        String res = pre + suffix;
        int i = 0;
        for (; ; ) {
            File file = new File(path + res);
            if (!file.exists()) {
                break;
            }
            res = pre + "(" + (++i) + ")" + suffix;
        }
        // A name over 100 characters is replaced by 32 random hex digits plus the suffix, and this
        // replacement is not checked against existing files.
        if (res.length() > 100) {
            res = UUID.randomUUID().toString().replace("-", "") + suffix;
        }
        return res;
    }

    /**
     * Children are removed first so each directory is empty when its own delete runs; failed
     * deletes are ignored.
     */
    public static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] fs = f.listFiles();
            if (fs != null) {
                for (File c : fs) {
                    deleteRecursively(c);
                }
            }
        }
        f.delete();
    }

    /**
     * Extracts every entry of the zip file into toDir, creating folders as needed.
     */
    public static void unzip(String zipPath, String toDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buffer = new byte[64 * 1024];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Each entry name is taken as a path relative to toDir.
                File out = new File(toDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here because an archive need not list directory
                // entries before the files inside them.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int len;
                    // read returns -1 at the end of the current entry, so this loop copies exactly
                    // one entry.
                    while ((len = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        }
    }

    /**
     * A missing path counts as 0 and a plain file as its length; directories sum their children
     * recursively, and an unreadable listing adds nothing.
     */
    public static long folderSize(File directory) {
        long length = 0;
        if (!directory.exists()) {
            return length;
        }
        if (!directory.isDirectory()) {
            return directory.length();
        }

        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                length += folderSize(f);
            }
        }
        return length;
    }

    /**
     * Returns the first extension whose MIME type appears anywhere in text, ignoring case, or null
     * when none does or text is empty. The scan follows HashMap order, so for "text/plain" any of
     * ".xml", ".txt", ".sh" or ".log" may come back, and "audio/aacp" contains "audio/aac" and can
     * yield ".aac".
     */
    public static String findExtension(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }

        String ext = null;
        for (String k : mimeTypes.keySet()) {
            if (text.toLowerCase().contains(mimeTypes.get(k).toLowerCase())) {
                ext = k;
                break;
            }
        }
        return ext;
    }

    public static String getMimeType(String fileUrl) {
        int idx = fileUrl.lastIndexOf(".");
        if (idx < 0) {
            return "*/*";
        }
        String suffix = fileUrl.substring(idx, fileUrl.length()).toLowerCase();
        String type = mimeTypes.get(suffix.toLowerCase());
        return type != null ? type : "*/*";
    }

    /**
     * Reads as many bytes as available() reports in one read and decodes them as UTF-8; any
     * failure, including a missing asset, is rethrown unchecked.
     */
    public static String readAsset(Context context, String fileName) {
        try {
            try (InputStream is = context.getResources().getAssets().open(fileName)) {
                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);
                return new String(buffer, "utf-8");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the stream to its end, as a content stream may report fewer available bytes than it
     * holds. openInputStream may return null, in which case reading throws NullPointerException.
     */
    public static String readText(Context context, Uri uri) throws IOException {
        ContentResolver cr = context.getContentResolver();
        try (InputStream is = cr.openInputStream(uri)) {
            return org.apache.commons.io.IOUtils.toString(is, "utf-8");
        }
    }

    /**
     * Streams a local file into the Uri in 1 MiB chunks, with the same running-total progress
     * reporting as copyFile.
     */
    public static void copyToUri(Context context, File from, Uri to,
            Consumer<Long> copyingCallback)
            throws IOException {
        ContentResolver cr = context.getContentResolver();
        try (InputStream is = new FileInputStream(from)) {
            try (OutputStream os = cr.openOutputStream(to)) {

                byte[] buf = new byte[1024 * 1024];
                long total = 0;
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                    if (copyingCallback != null) {
                        total += len;
                        copyingCallback.accept(total);
                    }
                }

                os.flush();
            }
        }
    }

    /**
     * The whole text is encoded as UTF-8 and written at once; the stream is closed even if writing
     * fails.
     */
    public static void writeText(Context context, String text, Uri to)
            throws IOException {
        ContentResolver cr = context.getContentResolver();
        try (OutputStream os = cr.openOutputStream(to)) {
            byte[] data = text.getBytes("utf-8");
            os.write(data);
            os.flush();
        }
    }
}
