/*
 * Checks CommonWebActivity through Robolectric's ShadowWebView: how a start URL is loaded, the
 * script injected once a page finishes, link and back navigation, and the fullscreen video
 * container. open goes through CommonWebActivity.start, so each test uses the intent the program
 * builds rather than a hand-made one. Shadow calls play the part of WebView events such as page
 * finished or show custom view, and history entries are pushed by hand.
 */
package com.valretro.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.FrameLayout;

import com.valretro.common.activity.CommonWebActivity;
import com.valretro.common.activity.FrameTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import app.res.ResIds;
import app.util.FileUtils2;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class CommonWebActivityTest {

    /**
     * Starts a throwaway activity on about:blank, lets start build the intent for url, then sets
     * up a second activity from that recorded intent.
     */
    private static CommonWebActivity open(String url) {
        CommonWebActivity starter = Robolectric.buildActivity(CommonWebActivity.class,
                new Intent().putExtra("url", "about:blank")).setup().get();
        CommonWebActivity.start(starter, url);
        Intent intent = shadowOf(starter).getNextStartedActivity();
        ActivityController<CommonWebActivity> controller = Robolectric.buildActivity(CommonWebActivity.class, intent);
        return controller.setup().get();
    }

    @Test
    public void opensAssetPageAndInjectsTheScript() {
        CommonWebActivity activity = open("/app-m3u8test.html");
        CommonWebView webView = activity.findViewById(ResIds.webViewId);
        ShadowWebView shadow = shadowOf(webView);
        // A path starting with / is expected to map to a file in the app's assets.
        assertEquals("file:///android_asset/app-m3u8test.html", shadow.getLastLoadedUrl());
        // Also reads the asset directly to check that it holds a video element.
        assertTrue(FileUtils2.readAsset(activity, "app-m3u8test.html").contains("<video"));

        // The page-finished event is fired by hand; afterwards the view counts as loaded, and the
        // last evaluated script is expected to define window.__webview__.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertTrue(webView.isPageLoaded());
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.__webview__ = {"));
    }

    @Test
    public void backWalksHistoryThenCloses() {
        CommonWebActivity activity = open("https://site.test/a");
        CommonWebView webView = activity.findViewById(ResIds.webViewId);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://site.test/a", shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory("https://site.test/a");

        // a tapped link opens in the same view
        FakeRequest link = new FakeRequest("https://site.test/b");
        // gesture marks the request as user-initiated, as a tapped link is.
        link.gesture = true;
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals("https://site.test/b", shadow.getLastLoadedUrl());
        // Pushing b gives the shadow two history entries, so the first back press has somewhere to
        // go.
        shadow.pushEntryToHistory("https://site.test/b");

        // With two entries, back calls goBack once and the activity stays open; the second press
        // is expected to close it.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenVideoGoesIntoTheContainerAndBackLeavesIt() {
        CommonWebActivity activity = open("https://site.test/video");
        CommonWebView webView = activity.findViewById(ResIds.webViewId);
        ShadowWebView shadow = shadowOf(webView);
        FrameLayout container = activity.findViewById(ResIds.containerId);
        boolean[] hidden = {false};
        View video = new View(activity);

        // The callback records when the page is told the custom view is gone.
        shadow.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // The activity asks the page for the video's orientation by script. Answering landscape as
        // a JSON string is expected to lock the screen to sensor landscape.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"landscape\"");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Back while fullscreen only leaves fullscreen: the hide callback runs, the web view is
        // shown again and the activity keeps running.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
