/*
 * Drives CommonWebView and its clients inside a CommonWebActivity, replaying WebView events
 * through Robolectric shadows. Each test then checks the dialogs and callbacks that answer those
 * events. openWebScreen keeps the activity, its web view and the two installed clients in fields,
 * and answers collects what handlers and page callbacks receive, in order. recordingView builds a
 * second view with request recording on and a callback that blocks URLs containing ads., used for
 * the request monitor, the bridge named __native__ and the blocked-page path. Small helpers wait
 * on the main looper, return the dialog now showing and read whether a JsResult was cancelled.
 */
package com.valretro.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.CommonWebActivity;
import com.valretro.common.activity.FrameTestApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.res.ResIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class CommonWebViewTest {
    private CommonWebActivity activity;
    private CommonWebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;
    /**
     * JUnit makes a new test instance per method, so each test starts with an empty list.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void openWebScreen() {
        // Built straight from an intent whose url extra is an https page.
        activity = Robolectric.buildActivity(CommonWebActivity.class,
                new Intent().putExtra("url", "https://site.test/page")).setup().get();
        webView = activity.findViewById(ResIds.webViewId);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    /**
     * Polls up to 100 times, 20 ms apart, for about two seconds in all, running pending
     * main-looper work each round. It then fails if done is still false; the prompt's answer is
     * read this way.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * ShadowDialog tracks the most recently created dialog; the isShowing check guards against
     * reading one that was already dismissed.
     */
    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * ShadowJsResult records a cancel; the alert and the declined confirm are expected to end that
     * way.
     */
    private static boolean cancelled(JsResult result) {
        return ((ShadowJsResult) Shadow.extract(result)).wasCancelled();
    }

    @Test
    public void httpAuthDialogProceedsWithTypedCredentialsOrCancels() {
        // Subclassed so that proceed and cancel only record what the dialog chose.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add(user + ":" + password); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        client.onReceivedHttpAuthRequest(webView, handler, "site.test", "Private");
        Dialog dialog = shown();
        // OK with both fields empty must keep the dialog open and call neither method.
        dialog.findViewById(ResIds.okButton).performClick();
        assertTrue("empty fields do not proceed", dialog.isShowing());
        ((EditText) dialog.findViewById(ResIds.usernameInput)).setText("ann");
        ((EditText) dialog.findViewById(ResIds.passwordInput)).setText("secret");
        dialog.findViewById(ResIds.okButton).performClick();
        assertFalse(dialog.isShowing());

        // A second request shows a fresh dialog, whose cancel button calls cancel.
        client.onReceivedHttpAuthRequest(webView, handler, "site.test", "Private");
        shown().findViewById(ResIds.cancelButton).performClick();
        assertEquals(List.of("ann:secret", "cancel"), answers);
    }

    @Test
    public void sslErrorAsksContinueOrCancel() {
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("continue"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        // A null certificate is passed; the dialog is expected to work from the error type and URL
        // alone.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://site.test/page");
        // Positive means continue and negative means cancel; the dialog is cast to AlertDialog to
        // reach its buttons.
        client.onReceivedSslError(webView, handler, error);
        ((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        client.onReceivedSslError(webView, handler, error);
        ((AlertDialog) shown()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drains the main looper before the check, so answers posted by the buttons are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("continue", "cancel"), answers);
    }

    @Test
    public void jsAlertConfirmAndPromptShowDialogsAndAnswerThePage() throws InterruptedException {
        // The alert is expected to show the message followed by a tab, and its result to be
        // cancelled at once, before any click.
        JsResult alert = new JsResult(r -> answers.add("alert"));
        assertTrue(chrome.onJsAlert(webView, "https://site.test/page", "Saved", alert));
        assertEquals("Saved\t", ((TextView) shown().findViewById(ResIds.MESSAGE_TEXT_ID)).getText().toString());
        assertTrue(cancelled(alert));

        // Confirmed, then declined: only the confirmed result reaches answers, as true, while the
        // declined one shows up as cancelled on its shadow.
        chrome.onJsConfirm(webView, "https://site.test/page", "Delete?", new JsResult(r -> answers.add(r.getResult())));
        shown().findViewById(ResIds.CONFIRM_BUTTON_ID).performClick();
        JsResult no = new JsResult(r -> answers.add(r.getResult()));
        chrome.onJsConfirm(webView, "https://site.test/page", "Delete?", no);
        shown().findViewById(ResIds.CANCEL_BUTTON_ID).performClick();
        assertEquals(List.of(true), answers);
        assertTrue(cancelled(no));

        // The default text anon fills the input, and the typed value ann is expected back after
        // confirm.
        chrome.onJsPrompt(webView, "https://site.test/page", "Name?", "anon",
                new JsPromptResult(r -> answers.add(((JsPromptResult) r).getStringResult())));
        Dialog prompt = shown();
        EditText input = prompt.findViewById(ResIds.INPUT_TEXT_ID);
        assertEquals("anon", input.getText().toString());
        input.setText("ann");
        prompt.findViewById(ResIds.CONFIRM_BUTTON_ID).performClick();
        // answers already holds the confirm's true, so size 2 means the prompt's string has
        // arrived.
        waitFor(() -> answers.size() == 2);
        assertEquals("ann", answers.get(1));
    }

    @Test
    public void fileChooserGoesThroughDocumentPicker() {
        // Registers the provider class from SettingsActivityTest under the docs.test authority, so
        // the picked URI can be resolved.
        Robolectric.setupContentProvider(app.ui2.SettingsActivityTest.Files.class, "docs.test");
        Uri uri = Uri.parse("content://docs.test/photo.jpg");
        List<Uri[]> picked = new ArrayList<>();
        ShadowActivity shadow = shadowOf(activity);

        // The chooser is expected to start an ACTION_OPEN_DOCUMENT request for a result, with null
        // params.
        assertTrue(chrome.onShowFileChooser(webView, picked::add, null));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // An OK result with a data URI hands the callback an array holding that URI.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        chrome.onShowFileChooser(webView, picked::add, null);
        // A cancelled pick is expected to reach the callback as null, which is how a WebView file
        // request is cancelled.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(2, picked.size());
        assertEquals(uri, picked.get(0)[0]);
        assertNull(picked.get(1));
    }

    @Test
    public void windowOpenShowsAWebViewDialog() {
        // The transport is an inner object of the opener view; onCreateWindow places the new view
        // in it.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Without a user gesture the dialog window is refused and false is returned.
        assertFalse("no window without a user gesture", chrome.onCreateWindow(webView, true, false, message));
        assertTrue(chrome.onCreateWindow(webView, true, true, message));

        Dialog dialog = shown();
        // The view placed in the transport is the same one shown inside the dialog.
        CommonWebView popup = (CommonWebView) transport.getWebView();
        assertSame(popup, dialog.findViewById(ResIds.webView));
        ShadowWebView popupShadow = shadowOf(popup);
        popupShadow.getWebChromeClient().onReceivedTitle(popup, "Sign in");
        // The title and progress reported by the popup's own chrome client appear in the dialog
        // header, here Sign in and 40%.
        popupShadow.getWebChromeClient().onProgressChanged(popup, 40);
        assertEquals("Sign in", ((TextView) dialog.findViewById(ResIds.title)).getText().toString());
        assertEquals("40%", ((TextView) dialog.findViewById(ResIds.progress)).getText().toString());
        // A close from the page dismisses the dialog and destroys the popup once queued work runs.
        popupShadow.getWebChromeClient().onCloseWindow(popup);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(popupShadow.wasDestroyCalled());

        // a window that is no dialog gets a flagged pop-up view
        WebView.WebViewTransport tab = webView.new WebViewTransport();
        // Here isDialog is false, and the flags object set as the view's tag is expected to have
        // enabled true.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, tab)));
        assertTrue(((WebViewFlags) tab.getWebView().getTag()).enabled);
    }

    /**
     * Builds a second view with request recording on. Its callback treats any URL containing ads.
     * as blocked and records each onGoBack in backs.
     */
    private CommonWebView recordingView(List<Object> backs) {
        CommonWebView view = new CommonWebView(activity, null);
        view.setup(new WebViewOptions() {
            @Override
            public boolean isRequestRecordingEnabled() {
                return true;
            }
        }, new WebViewCallback(view) {
            @Override
            public boolean shouldOverrideUrl(String url) {
                return url.contains("ads.");
            }

            @Override
            public void onGoBack() {
                backs.add(true);
            }

            @Override
            public void onClose() {
            }
        });
        // Loading a page first gives recorded requests a page URL to attach to.
        view.loadUrl("https://site.test/page");
        return view;
    }

    @Test
    public void requestsAreRecordedAndAdBlockedOnesGetAnEmptyResponse() throws Exception {
        List<Object> backs = new ArrayList<>();
        CommonWebView view = recordingView(backs);
        WebViewClient viewClient = shadowOf(view).getWebViewClient();

        // Allowed requests return null, so WebView loads them itself, yet they are still recorded.
        assertNull(viewClient.shouldInterceptRequest(view, new FakeRequest("https://cdn.test/v.m3u8")));
        assertNull(viewClient.shouldInterceptRequest(view, new FakeRequest("https://cdn.test/s.css")));
        WebResourceResponse blocked = viewClient.shouldInterceptRequest(view, new FakeRequest("https://ads.test/a.js"));
        // A blocked request gets a response with an empty stream, so the first read returns -1.
        assertEquals(-1, blocked.getData().read());
        // categorize groups requests by kind: the .m3u8 under Video, the .css under CSS and the
        // blocked one under Block. Each entry carries the URL of the page that made it.
        assertEquals("https://cdn.test/v.m3u8", view.getRequestMonitor().categorize().get("Video").get(0).url);
        assertEquals("https://site.test/page", view.getRequestMonitor().categorize().get("Video").get(0).pageUrl);
        assertEquals(1, view.getRequestMonitor().categorize().get("CSS").size());
        assertEquals("https://ads.test/a.js", view.getRequestMonitor().categorize().get("Block").get(0).url);

        // a blocked page is neither opened by a link nor loaded
        FakeRequest link = new FakeRequest("https://ads.test/landing");
        link.gesture = true;
        // Returning true stops WebView from following the link.
        assertTrue(viewClient.shouldOverrideUrlLoading(view, link));
        // After both attempts the last loaded URL is still the first page, onGoBack has run once,
        // and the latest toast reports the block.
        view.loadUrl("https://ads.test/landing");
        assertEquals("https://site.test/page", shadowOf(view).getLastLoadedUrl());
        assertEquals(1, backs.size());
        assertEquals("page blocked by adblocker", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeBridgeListsRequestsAndReportsExtractedMedia() {
        List<JSONObject> media = new ArrayList<>();
        CommonWebView view = recordingView(new ArrayList<>());
        WebViewClient viewClient = shadowOf(view).getWebViewClient();
        viewClient.shouldInterceptRequest(view, new FakeRequest("https://cdn.test/v.m3u8"));
        viewClient.shouldInterceptRequest(view, new FakeRequest("https://cdn.test/song.mp3"));
        // The bridge is the object registered for the page under __native__.
        JsBridge bridge = (JsBridge) shadowOf(view).getJavascriptInterface("__native__");

        // getRequestList filters recorded requests by the given text and returns JSON; of the two
        // requests, only the .m3u8 matches.
        JSONArray listed = JSON.parseArray(bridge.getRequestList(".m3u8"));
        assertEquals(1, listed.size());
        assertEquals("https://cdn.test/v.m3u8", listed.getJSONObject(0).getString("url"));

        // The page is reported fully loaded before media selection starts.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        // selectMedias shows a loading dialog and evaluates the site rules followed by
        // window.__webview__.selectMedias(); the page then answers through the bridge.
        view.selectMedias("/*site rules*/", media::add);
        Dialog loading = shown();
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().endsWith("/*site rules*/window.__webview__.selectMedias();"));
        // The page's report lists three videos, one of them the recorded m3u8, then the same image
        // twice and no audio.
        bridge.onMediaExtract("{\"videoArray\":[{\"url\":\"https://cdn.test/low.mp4\",\"quality\":\"360p\"},"
                + "{\"url\":\"https://cdn.test/v.m3u8\"},{\"url\":\"https://cdn.test/hd.mp4\",\"quality\":\"1080p\"}],"
                + "\"imageArray\":[{\"url\":\"https://cdn.test/a.png\"},{\"url\":\"https://cdn.test/a.png\"}],\"audioArray\":[]}");

        // The report closes the loading dialog.
        assertFalse(loading.isShowing());
        JSONObject result = media.get(0);
        // Expected merge: the videos come out as hd, low, then the m3u8. The recorded mp3 fills
        // audio although the page sent none, and the repeated image appears once.
        assertEquals(List.of("https://cdn.test/hd.mp4", "https://cdn.test/low.mp4", "https://cdn.test/v.m3u8"), urls(result.getJSONArray("video")));
        assertEquals(List.of("https://cdn.test/song.mp3"), urls(result.getJSONArray("audio")));
        assertEquals(List.of("https://cdn.test/a.png"), urls(result.getJSONArray("img")));
    }

    /**
     * Collects the url field of each object in order, so lists can be compared.
     */
    private static List<String> urls(JSONArray array) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            urls.add(array.getJSONObject(i).getString("url"));
        }
        return urls;
    }

    @Test
    public void longPressOnALinkReportsItsDomInfo() {
        List<DomInfo> doms = new ArrayList<>();
        // Reinstalls the view with a callback that keeps every DomInfo it receives.
        webView.setup(new WebViewOptions(), new WebViewCallback(webView) {
            @Override public void onDomInfo(DomInfo domInfo) { doms.add(domInfo); }
            @Override public void onGoBack() { }
            @Override public void onClose() { }
        });
        ShadowWebView shadow = shadowOf(webView);
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        // A hit on an edit field runs no script and leaves the default long-press handling.
        assertNull("an edit field keeps the default handling", shadow.getLastEvaluatedJavascriptCallback());

        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://site.test/next"));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        // For a link, the view asks the page for the touched element, and the JSON reply, with a
        // null imgSrc, becomes a DomInfo.
        assertEquals("window.__webview__.getTouchDom();", shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"aHref\":\"https://site.test/next\",\"imgSrc\":null,\"selector\":\"#nav > a\"}");
        assertEquals("https://site.test/next", doms.get(0).aHref);
        assertNull(doms.get(0).imgSrc);
        assertEquals("#nav > a", doms.get(0).selector);
    }

    @Test
    public void localPagesCannotReadOtherFilesAndSecurePagesLoadNoPlainContent() {
        // File pages may open, but scripts in them may not read other files or other origins, and
        // https pages load no http content.
        WebSettings settings = webView.getSettings();
        assertTrue("offline pages and web apps still open from files", settings.getAllowFileAccess());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }

    @Test
    public void downloadOfUnknownLengthStillStarts() {
        List<Object> downloads = new ArrayList<>();
        webView.setup(new WebViewOptions(), new WebViewCallback(webView) {
            @Override public void onDownloadStart(String url, String agent, String mimeType, long length) { downloads.add(url + " " + length); }
            @Override public void onGoBack() { }
            @Override public void onClose() { }
        });
        // -1 stands for an unknown length; it must reach the callback unchanged, as 10 does.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://site.test/live.ts", "UA", "attachment", "video/mp2t", -1);
        shadowOf(webView).getDownloadListener().onDownloadStart("https://site.test/a.zip", "UA", "attachment", "application/zip", 10);
        assertEquals(List.of("https://site.test/live.ts -1", "https://site.test/a.zip 10"), downloads);
    }
}
