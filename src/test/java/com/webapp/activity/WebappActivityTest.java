/*
 * Runs WebappActivity against a local Backend that serves a package manifest and a zipped webapp
 * and counts fetches per path. publish writes both files for a given version, and open starts the
 * activity the way startWebapp asks, then waits until the web view loaded a URL, the screen
 * finished, or a toast appeared. The tests cover the first download and unpacking into
 * files/webapp, reuse of that copy while the version stays the same, a new fetch when the version
 * rises, names missing from the manifest, link routing, and failed or offline loads.
 */
package com.webapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import backend.Backend;

import com.valretro.common.activity.FrameTestApplication;
import com.valretro.common.webview.CommonWebView;
import com.valretro.vfat.R;
import com.webapp.core.WebappInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class WebappActivityTest {
    private Backend backend;

    @Before
    public void setUp() throws IOException {
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * 0 until the zip has been requested; counting each fetch lets tests tell reuse of the local
     * copy from a new download.
     */
    private int zipFetches() {
        return backend.fetched.getOrDefault("/webapp/demo.zip", 0);
    }

    /**
     * Writes the same version into package.json and the zip's manifest.json; the index.html title
     * shows on screen which version was loaded.
     */
    private void publish(int version, String title) throws IOException {
        backend.files.put("/webapp/package.json", ("{\"demo\":{\"version\":" + version + "}}").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry("manifest.json"));
            zos.write(("{\"name\":\"Demo\",\"version\":" + version + "}").getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("index.html"));
            zos.write(("<html><head><title>" + title + "</title></head><body>hi</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        backend.files.put("/webapp/demo.zip", bos.toByteArray());
    }

    /**
     * Up to 200 rounds of 50 ms (10 s), running queued main-thread work each round so background
     * results reach the UI; it returns quietly on timeout and leaves the checks to the caller.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static WebappActivity open(Activity from, String url) throws InterruptedException {
        WebappActivity.startWebapp(from, url, false);
        // startWebapp only records an intent on the starting activity; that intent is replayed
        // into a built activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        WebappActivity activity = Robolectric.buildActivity(WebappActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((CommonWebView) activity.findViewById(R.id.web_view));
        await(() -> web.getLastLoadedUrl() != null || activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return activity;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void webappIsFetchedUnpackedShownAndFetchedAgainForANewVersion() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        publish(1, "Demo Page");
        WebappActivity first = open(home, "webapp://demo/index.html?tab=2");
        File dir = new File(first.getFilesDir(), "webapp/demo");
        assertTrue(new File(dir, "index.html").exists());
        assertEquals("Demo Page", title(first));
        assertEquals("file://" + dir.getAbsolutePath() + "/index.html?tab=2",
                shadowOf((CommonWebView) first.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(1, zipFetches());

        // Same version: the unpacked copy is shown, the zip is not fetched again, and the name
        // comes from manifest.json.
        WebappActivity again = open(home, "webapp://demo/index.html");
        assertEquals("Demo", ((TextView) again.findViewById(R.id.name_text)).getText().toString());
        assertEquals("Demo Page", title(again));
        assertEquals(1, zipFetches());

        // Version 2 makes the next open fetch and unpack the zip again.
        publish(2, "Demo Page 2");
        WebappActivity updated = open(home, "webapp://demo/index.html");
        assertEquals("Demo Page 2", title(updated));
        assertEquals(2, zipFetches());
    }

    @Test
    public void webappMissingFromTheManifestClosesTheScreen() throws Exception {
        publish(1, "Demo Page");
        // "other" is not in package.json, so the screen closes with a toast and no zip is fetched.
        WebappActivity activity = open(Robolectric.buildActivity(Activity.class).setup().get(), "webapp://other/index.html");
        assertEquals("webapp not exists", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0, zipFetches());
        // An http URL does not map to a webapp.
        assertNull(WebappInfo.fromWebappUrl(activity, "http://demo/index.html"));
    }

    /**
     * A main-frame GET with a user gesture and no redirect, as a tapped link would produce.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new ConcurrentHashMap<>(); }
        };
    }

    @Test
    public void linksOpenWebappsInNewScreensAndOtherSitesOutside() throws Exception {
        publish(1, "Demo Page");
        WebappActivity activity = open(Robolectric.buildActivity(Activity.class).setup().get(), "webapp://demo/index.html");
        CommonWebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);

        // A link inside the same webapp opens a new screen without an update check.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, link("webapp://demo/list.html"));
        Intent sameApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("webapp://demo/list.html", sameApp.getStringExtra("webappUrl"));
        assertFalse(sameApp.getBooleanExtra("checkUpdate", true));

        web.getWebViewClient().shouldOverrideUrlLoading(webView, link("file:///data/files/webapp/shop/cart.html?id=7"));
        Intent fromFile = shadowOf(activity).getNextStartedActivity();
        assertEquals("webapp://shop/cart.html?id=7", fromFile.getStringExtra("webappUrl"));
        assertTrue(fromFile.getBooleanExtra("checkUpdate", false));

        // Any other site is handed to the system with ACTION_VIEW.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, link("https://site.test/page"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://site.test/page", outside.getDataString());
    }

    @Test
    public void failedDownloadIsToldAndOfflineTheLocalCopyIsShown() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        publish(1, "Demo Page");
        // The manifest still lists demo but the zip is gone, so the first open fails with a toast.
        byte[] zip = backend.files.remove("/webapp/demo.zip");
        open(home, "webapp://demo/index.html");
        assertEquals("load webapp fail", ShadowToast.getTextOfLatestToast());

        // With the zip back, this open downloads and unpacks it, leaving a local copy for the
        // offline case.
        backend.files.put("/webapp/demo.zip", zip);
        ShadowToast.reset();
        open(home, "webapp://demo/index.html");
        // With the backend down, the manifest fetch fails: a network-error toast appears, yet the
        // local copy loads and the loading view is hidden.
        backend.stop();
        WebappActivity offline = open(home, "webapp://demo/index.html");
        assertEquals("network error", ShadowToast.getTextOfLatestToast());
        assertEquals("Demo Page", title(offline));
        assertEquals(View.GONE, offline.findViewById(R.id.loading_view).getVisibility());
        assertTrue(shadowOf((CommonWebView) offline.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/webapp/demo/index.html"));
    }
}
