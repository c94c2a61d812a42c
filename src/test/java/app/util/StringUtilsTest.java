/*
 * Unit tests for URL joining, file names, size text, MD5 hex, unique names, file copying, reading
 * content streams and MIME lookups. They run under Robolectric so that Uri and the content
 * resolver work. Each file test makes a temp directory named with System.nanoTime and deletes it
 * at the end.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void resolveUrlJoinsRelativeAndRootPaths() {
        String base = "http://host.example:8080/videos/list/index.m3u8?x=1";
        // A relative name replaces the last path segment, index.m3u8, and drops the base's query
        // ?x=1. A leading slash keeps only the scheme, host and port, and an absolute URL passes
        // through unchanged.
        assertEquals("http://host.example:8080/videos/list/seg1.ts", StringUtils.resolveUrl(base, "seg1.ts"));
        assertEquals("http://host.example:8080/a/b.ts", StringUtils.resolveUrl(base, "/a/b.ts"));
        assertEquals("https://cdn.example/x.ts", StringUtils.resolveUrl(base, "https://cdn.example/x.ts"));
        // A null base returns the relative part as it is, an empty relative part gives null, and a
        // base with no path gets a slash before the name.
        assertEquals("seg.ts", StringUtils.resolveUrl(null, "seg.ts"));
        assertNull(StringUtils.resolveUrl(base, ""));
        assertEquals("http://host.example/seg1.ts", StringUtils.resolveUrl("http://host.example", "seg1.ts"));
    }

    @Test
    public void fileNameSizeAndDigest() {
        assertEquals("movie.mp4", StringUtils.getFileName("https://h.example/a/movie.mp4?t=1"));
        // 1024 still shows in bytes, and 1536 (1.5 KB) shows as 1KB, so KB has no decimals. MB
        // (1572864 = 1.5 × 1048576) and GB keep one decimal.
        assertEquals("1024B", StringUtils.formatSize(1024));
        assertEquals("1KB", StringUtils.formatSize(1536));
        assertEquals("1.5MB", StringUtils.formatSize(1572864));
        assertEquals("2.0GB", StringUtils.formatSize(2L * 1024 * 1024 * 1024));
        // The expected value is the well-known MD5 test vector for abc, in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.md5("abc"));
    }

    @Test
    public void uniqueFileNameSkipsTakenNames() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "unique" + System.nanoTime());
        dir.mkdirs();
        String path = dir.getPath() + "/";
        assertEquals("a.txt", FileUtils2.uniqueFileName(path, "a.txt"));
        new File(dir, "a.txt").createNewFile();
        new File(dir, "a(1).txt").createNewFile();
        // With a.txt and a(1).txt taken, the counter goes before the extension and the first free
        // number, 2, is used.
        assertEquals("a(2).txt", FileUtils2.uniqueFileName(path, "a.txt"));
        FileUtils2.deleteRecursively(dir);
    }

    @Test
    public void copyFileKeepsTargetWithoutOverrideAndReadTextReadsAll() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "copy" + System.nanoTime());
        dir.mkdirs();
        File from = new File(dir, "from.txt"), to = new File(dir, "to.txt");
        Files.write(from.toPath(), "new".getBytes());
        Files.write(to.toPath(), "old".getBytes());
        FileUtils2.copyFile(from.getPath(), to.getPath(), false, null);
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));
        FileUtils2.copyFile(from.getPath(), to.getPath(), true, null);
        assertEquals("new", new String(Files.readAllBytes(to.toPath())));
        FileUtils2.deleteRecursively(dir);

        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://docs.test/list.json");
        // The stream reports zero bytes available, so readText must read to the end of the stream
        // rather than size its read by available().
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("[1,2]".getBytes()) {
            @Override
            public synchronized int available() {
                return 0; // as a pipe reports
            }
        });
        assertEquals("[1,2]", FileUtils2.readText(context, uri));
    }

    @Test
    public void mimeTypesBothWays() {
        // Extension matching ignores case, and a name without an extension maps to the wildcard
        // type.
        assertEquals("video/mp4", FileUtils2.getMimeType("https://h.example/v.MP4"));
        assertEquals("*/*", FileUtils2.getMimeType("noextension"));
        // The parameters after the semicolon and the case of the type are ignored, and the result
        // keeps its leading dot.
        assertEquals(".m3u8", FileUtils2.findExtension("application/x-mpegURL; charset=utf-8"));
        assertNull(FileUtils2.findExtension(""));
    }
}
