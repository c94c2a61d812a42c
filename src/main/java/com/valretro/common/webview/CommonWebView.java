/*
 * Wraps a WebView that a host configures once through setup with a WebViewOptions and a
 * WebViewCallback, then routes page events, JS dialogs, popups, downloads and request filtering
 * back through that callback. The chrome and view clients installed in setup drive the shared
 * state: pageLoaded follows load progress, the loading view appears when a load starts and fades
 * on commit or finish, and requestMonitor is cleared on each navigation and filled from
 * intercepted requests when recording is on. After each commit and each finish, the
 * common_webview.js asset is injected, and Java code calls functions under window.__webview__ and
 * exposes a bridge to page scripts. setup must run before any load, back, resume or destroy call,
 * since those methods dereference options and callback directly.
 */
package com.valretro.common.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.function.Consumer;

import app.res.LayoutIds;
import app.res.ResIds;
import app.res.StringIds;
import app.util.AndroidUtils;
import app.util.AnimationHelper;
import app.util.DialogHelper;
import app.util.DocumentPicker;
import app.util.FileUtils2;
import app.util.KeyboardUtils;
import app.util.LocationPermission;
import app.util.LogUtils;
import app.util.StringUtils;
import app.util.UiUtils;

public class CommonWebView extends WebView {
    private static final String TAG = CommonWebView.class.getSimpleName();
    /**
     * Set by the chrome and view clients and read through isPageLoaded; volatile so a read on any
     * thread sees the latest write.
     */
    private volatile boolean pageLoaded;
    /**
     * Null until setup assigns it.
     */
    private WebViewOptions options;
    /**
     * Non-null exactly while a fullscreen custom view is shown, so hasCustomView, canGoBack and
     * goBack key off it.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Decor-view flags captured just before entering fullscreen and written back by
     * hideCustomView.
     */
    private int savedSystemUiVisibility;
    private WebViewCallback callback;
    private RequestMonitor requestMonitor = new RequestMonitor();
    /**
     * Created and shown by selectMedias while the page script gathers media.
     */
    protected Dialog loadingDialog;
    /**
     * Consumer stored by selectMedias for the media result; each call replaces the previous one.
     */
    protected Consumer<JSONObject> mediaCallback;
    /**
     * True while a fade-out of the loading view is running, so repeated hide requests do not start
     * a second animation.
     */
    private volatile boolean loadingHidePending = false;

    public CommonWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Hides this view and puts the page's fullscreen view (such as a playing video) into the
     * options container. With no container nothing happens and the callback is not stored, so
     * hasCustomView stays false. The decor flags are saved and fullscreen applied only inside the
     * script reply, after the page reports its requested orientation.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        Activity activity = (Activity) getContext();
        ViewGroup viewGroup = options.getContainer();
        if (viewGroup != null) {
            setVisibility(View.GONE);
            viewGroup.setVisibility(View.VISIBLE);
            viewGroup.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.customViewCallback = customViewCallback;
            evaluateJavascript("window.__webview__.getRequestedOrientation()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String orientation) {
                    View decorView = activity.getWindow().getDecorView();
                    // Saved before being overwritten so hideCustomView can restore the exact
                    // previous flags.
                    CommonWebView.this.savedSystemUiVisibility = decorView.getSystemUiVisibility();
                    // immersive fullscreen: hide navigation and status bars
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    // evaluateJavascript returns JSON text, so a string reply arrives as
                    // "\"landscape\"" and unquoteJs turns it into landscape; any other value, or
                    // null, leaves the orientation as it was.
                    if ("landscape".equals(unquoteJs(orientation))) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
            });
        }
    }

    /**
     * Reverses showCustomView in order: restore the saved decor flags, empty and hide the
     * container, tell WebView the view is gone, release the orientation lock, and show this view
     * again. Does nothing when options has no container.
     */
    private void hideCustomView() {
        Activity activity = (Activity) getContext();
        ViewGroup viewGroup = this.options.getContainer();
        if (viewGroup != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(this.savedSystemUiVisibility);
            viewGroup.setVisibility(View.GONE);
            viewGroup.removeAllViews();
            // The callback is cleared right after notifying, so a repeated hide does not notify
            // twice and hasCustomView turns false.
            if (this.customViewCallback != null) {
                this.customViewCallback.onCustomViewHidden();
                this.customViewCallback = null;
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pushes the option values that can change at runtime into WebSettings; it runs at the end of
     * setup and on every onResume, so edits to options take effect when the view resumes.
     * Incognito turns off saved passwords, form data, database, app cache and DOM storage
     * together, overriding the true values setup gives the last three.
     */
    private void applySettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(this.options.isJavascriptEnabled());
        settings.setJavaScriptCanOpenWindowsAutomatically(!this.options.isPopupBlocked());
        settings.setTextZoom(this.options.getTextZoom());
        // Desktop mode swaps in a fixed desktop browser user-agent string; otherwise options
        // supplies one for this context.
        settings.setUserAgentString(this.options.isDesktopMode() ? "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.100 Safari/537.36" : this.options.getUserAgent(getContext()));
        settings.setBlockNetworkImage(this.options.isNetworkImageBlocked());
        // setForceDark exists only from Android 10 (Q), so on older versions the dark-mode option
        // is ignored.
        if (AndroidUtils.getSdkVersion() >= Build.VERSION_CODES.Q) {
            // Example: darkMode "System" with the device in night mode gives forceDark true;
            // "Light" gives false whatever the device mode is.
            String darkMode = this.options.getDarkMode();
            // "Dark" forces dark mode, "Light" disables it, anything else follows the system
            boolean forceDark = darkMode.equals("Dark") || (!darkMode.equals("Light") && AndroidUtils.isNightMode(getContext()));
            settings.setForceDark(forceDark ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }
        settings.setSavePassword(!this.options.isIncognito());
        settings.setSaveFormData(!this.options.isIncognito());
        settings.setDatabaseEnabled(!this.options.isIncognito());
        settings.setAppCacheEnabled(!this.options.isIncognito());
        settings.setDomStorageEnabled(!this.options.isIncognito());
    }

    /**
     * Shows the loading view at once but hides it with a 300 ms fade-out. It acts only on a real
     * change: showing only from GONE, hiding only from VISIBLE. Without a loading view from
     * options it does nothing.
     */
    private void setLoadingVisible(final boolean isLoading) {
        final View loadingView = this.options.getLoadingView(this);
        if (loadingView == null) {
            return;
        }
        if (isLoading) {
            if (loadingView.getVisibility() == View.GONE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else if (loadingView.getVisibility() == View.VISIBLE) {
            // A fade is already running; onPageCommitVisible and onPageFinished both request a
            // hide, and this return keeps the second request from stacking another animation.
            if (this.loadingHidePending) {
                return;
            }
            this.loadingHidePending = true;

            AnimationHelper.fadeOut(loadingView, 300, false, new AnimationHelper.AnimationCallback() {
                @Override
                public void onEnd(Animation animation) {
                    // The pending flag is cleared only when the fade ends, so later hide requests
                    // work again.
                    loadingView.setVisibility(View.GONE);
                    CommonWebView.this.loadingHidePending = false;
                }
            });
        }
    }

    private boolean hasCustomView() {
        return this.customViewCallback != null;
    }

    /**
     * Turns an evaluateJavascript reply into a plain string: empty text or the literal null
     * becomes null, and one pair of surrounding double quotes is removed, so "\"abc\"" gives abc.
     * Escape sequences inside the quotes are left as they are, and non-string replies such as JSON
     * objects pass through unchanged.
     */
    private String unquoteJs(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        if ("null".equals(str)) {
            return null;
        }
        return (str.startsWith("\"") && str.endsWith("\"")) ? str.substring(1, str.length() - 1) : str;
    }

    // escapes a value for use inside a quoted JavaScript string literal
    private static String escapeJs(String str) {
        if (str == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; for example it's "x" becomes it\'s \"x\". Newlines are not escaped here, because
        // evaluateJavascript removes them.
        return str.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    /**
     * Adds one item titled with the options' custom title to a text-selection action mode; tapping
     * it runs queryTouchDom, and returning false leaves normal item handling in place. A null mode
     * or null title returns the mode unchanged.
     */
    private ActionMode addSelectionMenuItem(ActionMode actionMode) {
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            String customTitle = this.options.getCustomTitle();
            if (customTitle != null) {
                menu.add(customTitle).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        CommonWebView.this.queryTouchDom();
                        return false;
                    }
                });
            }
        }
        return actionMode;
    }

    /**
     * Asks the page script for the element under the last touch and parses the reply into DomInfo.
     * It logs the result as pretty JSON and passes it to callback.onDomInfo. An object reply comes
     * back as raw JSON text, which unquoteJs passes through; parse failures are printed and
     * dropped, so onDomInfo is not called.
     */
    private void queryTouchDom() {
        evaluateJavascript("window.__webview__.getTouchDom();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String json) {
                try {
                    DomInfo domInfo = JSON.parseObject(unquoteJs(json), DomInfo.class);
                    Log.d(CommonWebView.TAG, "\u9009\u4e2dDom:" + JSON.toJSONString(domInfo, true));
                    CommonWebView.this.callback.onDomInfo(domInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports true while a custom view is shown, so a back press reaches goBack, which closes that
     * view before any navigation.
     */
    @Override
    public boolean canGoBack() {
        if (hasCustomView()) {
            return true;
        }
        return super.canGoBack();
    }

    /**
     * In incognito mode, session cookies are removed through the process-wide CookieManager before
     * the view is torn down; the null argument means no completion callback is requested.
     */
    @Override
    public void destroy() {
        if (this.options.isIncognito()) {
            CookieManager.getInstance().removeSessionCookies(null);
        }
        super.destroy();
    }

    @Override
    public void evaluateJavascript(@NonNull String str, @Nullable ValueCallback<String> valueCallback) {
        if (str == null) {
            return;
        }
        super.evaluateJavascript(str.replace("\n", ""), valueCallback);
    }

    public RequestMonitor getRequestMonitor() {
        return this.requestMonitor;
    }

    protected WebViewCallback getCallback() {
        return this.callback;
    }

    /**
     * While fullscreen, back only closes the custom view and does not navigate; otherwise the
     * recorded requests of the current page are dropped before going back.
     */
    @Override
    public void goBack() {
        if (hasCustomView()) {
            hideCustomView();
            return;
        }
        this.requestMonitor.clear();
        super.goBack();
    }

    /**
     * Clears recorded requests and shows the loading view before reloading, as loadUrl does.
     */
    @Override
    public void reload() {
        this.requestMonitor.clear();
        setLoadingVisible(true);
        super.reload();
    }

    /**
     * The selector is escaped and placed inside a single-quoted JS literal, so a[title='x']
     * becomes a[title=\'x\']; a null selector makes String.replace throw NullPointerException.
     */
    public void inspectElements(String selector) {
        evaluateJavascript("window.__webview__.inspectElements('${selector}');".replace("${selector}", escapeJs(selector)), null);
    }

    /**
     * Uses the same escaping and single-quoted literal as inspectElements.
     */
    public void deleteElements(String selector) {
        evaluateJavascript("window.__webview__.deleteElements('${selector}');".replace("${selector}", escapeJs(selector)), null);
    }

    /**
     * A URL the callback flags as blocked is not loaded; the host is told to go back and a toast
     * is shown. Otherwise recorded requests are cleared and the loading view is shown before the
     * load starts.
     */
    @Override
    public void loadUrl(String url) {
        if (this.callback.shouldOverrideUrl(url)) {
            this.callback.onGoBack();
            Toast.makeText(getContext(), "page blocked by adblocker", Toast.LENGTH_SHORT).show();
            return;
        }
        this.requestMonitor.clear();
        setLoadingVisible(true);
        super.loadUrl(url);
    }

    /**
     * Same blocking and reset rules as loadUrl(String), with extra headers passed through.
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (this.callback.shouldOverrideUrl(url)) {
            this.callback.onGoBack();
            Toast.makeText(getContext(), "page blocked by adblocker", Toast.LENGTH_SHORT).show();
            return;
        }

        this.requestMonitor.clear();
        setLoadingVisible(true);
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Runs only after the page has loaded; otherwise it shows a toast and keeps the earlier
     * consumer. The script sent is the common asset, then the caller's selector text inserted raw,
     * then the selectMedias call, so selector must already be valid JavaScript statements.
     */
    public void selectMedias(String selector, Consumer<JSONObject> consumer) {
        if (!isPageLoaded()) {
            Toast.makeText(getContext(), "please wait page load finish", Toast.LENGTH_LONG).show();
            return;
        }
        this.mediaCallback = consumer;
        this.loadingDialog = DialogHelper.createLoadingDialog((Activity) getContext(), "loading", true, null);
        DialogHelper.showIfActive(loadingDialog);
        evaluateJavascript(FileUtils2.readAsset(getContext(), "common_webview.js") + selector + "window.__webview__.selectMedias();", null);
    }

    /**
     * Settings are reapplied after the base resume so option changes made while paused take
     * effect.
     */
    @Override
    public void onResume() {
        super.onResume();
        applySettings();
    }

    /**
     * Both overloads go through addSelectionMenuItem, so the extra item appears whichever
     * action-mode type the system asks for.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return addSelectionMenuItem(super.startActionMode(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int i) {
        return addSelectionMenuItem(super.startActionMode(callback, i));
    }

    /**
     * Hides the loading view first, since no commit or finish event may follow a stopped load.
     */
    @Override
    public void stopLoading() {
        setLoadingVisible(false);
        super.stopLoading();
    }

    /**
     * True after progress reaches 100 or after commit or finish; onPageStarted sets it back to
     * false.
     */
    public boolean isPageLoaded() {
        return pageLoaded;
    }

    /**
     * Both values are escaped and placed inside double-quoted JS literals; for example a password
     * a"b is sent as a\"b.
     */
    public void autofill(String username, String password) {
        evaluateJavascript("window.__webview__.autofill(\"${username}\",\"${password}\");".replace("${username}", escapeJs(username)).replace("${password}", escapeJs(password)), null);
    }

    /**
     * Stores options and callback, fixes the engine-wide settings, installs the chrome client,
     * view client, download listener and long-press handler, and binds the JS bridge. It must be
     * called once before the first load. applySettings runs last, so its option-based values
     * override the JavaScript, DOM storage, database and app cache values set here.
     */
    public void setup(final WebViewOptions options, WebViewCallback webViewCallback) {
        this.options = options;
        this.callback = webViewCallback;
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        // setInitialScale(25) starts pages at 25 percent zoom; together with wide viewport and
        // overview mode below it sets how pages first fit the screen.
        setInitialScale(25);
        WebSettings settings = getSettings();
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // File and content access stay on, but scripts in file URLs may not read other files or
        // other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // An HTTPS page never loads HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(options.isMediaGestureRequired());
        // Needed for onCreateWindow below to be called for window.open and target links.
        settings.setSupportMultipleWindows(true);
        settings.setDefaultFontSize(16);
        settings.setDefaultFixedFontSize(16);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
                showCustomView(view, customViewCallback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }

            @Override
            public void onReceivedIcon(WebView webView, Bitmap bitmap) {
                callback.onFavicon(bitmap);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // Every progress value is forwarded; only 100 marks the page as loaded.
                if (newProgress >= 100) {
                    CommonWebView.this.pageLoaded = true;
                }
                callback.onProgressChanged(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                callback.onTitleChanged(title);
            }

            @Override
            public void onCloseWindow(WebView webView) {
                callback.onClose();
            }

            // Only user-gesture popups are created, and shouldAllowUrl checks the opener's current
            // URL, since the new window has not loaded anything yet. Dialog windows open in a
            // WebViewDialog; others open in a view from callback.createPopupWebView, tagged with
            // an enabled WebViewFlags that shouldOverrideUrlLoading reads to send onGoBack when
            // that view hits a blocked URL. Returning false leaves the window uncreated.
            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                if (!isUserGesture) {
                    return false;
                }
                if (!callback.shouldAllowUrl(webView.getUrl())) {
                    return false;
                }
                WebView newWebView;
                if (isDialog) {
                    WebViewDialog webViewDialog = new WebViewDialog(CommonWebView.this.getContext());
                    webViewDialog.show();
                    newWebView = webViewDialog.getWebView();
                } else {
                    newWebView = callback.createPopupWebView();
                    WebViewFlags webViewFlags = new WebViewFlags();
                    webViewFlags.enabled = true;
                    newWebView.setTag(webViewFlags);
                }
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // When permission is granted, the origin is allowed for this request only (retain
                // is false).
                LocationPermission.requestLocationPermission((BaseActivity) CommonWebView.this.getContext(), granted -> {
                    if (granted) {
                        callback.invoke(origin, true, false);
                    }
                });
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                // The alert is shown natively and the result cancelled at once, so the script
                // continues without waiting for the dialog; returning true suppresses WebView's
                // own dialog.
                DialogHelper.showAlert((Activity) CommonWebView.this.getContext(), message);
                jsResult.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, final JsResult jsResult) {
                // The script stays blocked until the dialog answers, and the answer then confirms
                // or cancels the result.
                DialogHelper.showConfirm((Activity) CommonWebView.this.getContext(), message, confirmed -> {
                    if (confirmed) {
                        jsResult.confirm();
                    } else {
                        jsResult.cancel();
                    }
                });
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, final JsPromptResult jsPromptResult) {
                // The entered text is returned only on confirm; dismissing cancels, so the page's
                // prompt() receives null.
                DialogHelper.showTextInput((Activity) CommonWebView.this.getContext(), message, defaultValue, new DialogHelper.TextInputCallback() {
                    @Override
                    public void onResult(boolean confirmed, String text) {
                        if (confirmed) {
                            jsPromptResult.confirm(text);
                        } else {
                            jsPromptResult.cancel();
                        }
                    }
                });
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                // Chooser parameters such as accepted types and multiple selection are ignored;
                // one picked document is returned. Cancel returns null, which releases the page's
                // pending file input so a later chooser can open.
                DocumentPicker.openDocument((BaseActivity) CommonWebView.this.getContext(), null, new DocumentPicker.PickCallback() {
                    @Override
                    public void onFile(Uri uri, String mimeType, long size) {
                        valueCallback.onReceiveValue(new Uri[]{uri});
                    }

                    @Override
                    public void onCancel() {
                        valueCallback.onReceiveValue(null);
                    }
                });
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    LogUtils.logError(CommonWebView.TAG, "WebView\u65e5\u5fd7: " + consoleMessage.message() + "  " + consoleMessage.sourceId() + " " + consoleMessage.lineNumber());
                } else {
                    LogUtils.logDebug(CommonWebView.TAG, "WebView\u65e5\u5fd7: " + consoleMessage.message());
                }
                return true;
            }
        });
        setWebViewClient(new WebViewClient() {

            // Pairs the request with the page URL current at the time of the call; getUrl must run
            // on the UI thread, which is why shouldInterceptRequest posts this call.
            private void recordPageRequest(WebResourceRequest webResourceRequest) {
                CommonWebView.this.requestMonitor.recordPageRequest(CommonWebView.this.getUrl(), webResourceRequest);
            }

            // Resets the loaded flag and shows the loading view; the host's onPageStarted is sent
            // later, from onPageCommitVisible.
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                CommonWebView.this.pageLoaded = false;
                setLoadingVisible(true);
            }

            // Runs off the UI thread for every resource. Blocked URLs get an empty text/html
            // response and are recorded directly when recording is on. Other requests are recorded
            // on the UI thread, then callback.interceptRequest may supply a response; if it
            // returns null the default network load proceeds.
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView webView, final WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", url);
                jsonObject.put("isRedirect", webResourceRequest.isRedirect());
                jsonObject.put("hasGesture", webResourceRequest.hasGesture());
                jsonObject.put("isForMainFrame", webResourceRequest.isForMainFrame());
                jsonObject.put("headers", webResourceRequest.getRequestHeaders());
                Log.d(CommonWebView.TAG, "\u62e6\u622a\u8d44\u6e90\u8bf7\u6c42:\n" + JSON.toJSONString(jsonObject, true));

                if (CommonWebView.this.callback.shouldOverrideUrl(url)) {
                    if (options.isRequestRecordingEnabled()) {
                        CommonWebView.this.requestMonitor.recordRequest(webResourceRequest);
                    }
                    // An empty response, unlike null, stops WebView from fetching the resource.
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
                if (options.isRequestRecordingEnabled()) {
                    UiUtils.runOnUiThread((Activity) getContext(), () -> {
                        recordPageRequest(webResourceRequest);
                    });
                }
                WebResourceResponse response = CommonWebView.this.callback.interceptRequest(webResourceRequest);
                if (response != null) {
                    return response;
                }
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                pageLoaded = true;
                setLoadingVisible(false);
                String script = FileUtils2.readAsset(CommonWebView.this.getContext(), "common_webview.js");
                if (options.isDesktopMode()) {
                    script = script + FileUtils2.readAsset(CommonWebView.this.getContext(), "common_webview_desktop.js");
                }
                evaluateJavascript(script, null);
                callback.onPageStarted(url);
            }

            // Marks the page loaded, hides the loading view and reinjects the scripts before
            // reporting the finish to the host.
            @Override
            public void onPageFinished(WebView webView, String url) {
                pageLoaded = true;
                setLoadingVisible(false);
                String script = FileUtils2.readAsset(CommonWebView.this.getContext(), "common_webview.js");
                if (options.isDesktopMode()) {
                    script = script + FileUtils2.readAsset(CommonWebView.this.getContext(), "common_webview_desktop.js");
                }
                evaluateJavascript(script, null);
                callback.onPageFinished(url);
            }

            // Only http, https and file URLs are handled in this view. A blocked URL is cancelled
            // with a toast, and the host is told to go back for a redirect and again for a flagged
            // popup. The current URL loads as is. Other URLs are recorded; redirects and
            // non-gesture navigations proceed here, while gesture navigations go to
            // callback.loadRequestUrl and are cancelled here. Any other scheme goes to
            // callback.onResourceRequest and is cancelled.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();
                Log.d(CommonWebView.TAG, "\u62e6\u622a\u9875\u9762\u8df3\u8f6c:" + url + " isRedirect=" + webResourceRequest.isRedirect() + ", hasGesture=" + webResourceRequest.hasGesture() + ", isForMainFrame=" + webResourceRequest.isForMainFrame());
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
                    if (CommonWebView.this.callback.shouldOverrideUrl(url)) {
                        if (webResourceRequest.isRedirect()) {
                            callback.onGoBack();
                        }
                        WebViewFlags webViewFlags = (WebViewFlags) getTag();
                        if (webViewFlags != null && webViewFlags.enabled) {
                            callback.onGoBack();
                        }
                        Toast.makeText(getContext(), "page blocked by adblocker", Toast.LENGTH_SHORT).show();
                        return true;
                    } else if (StringUtils.equalsNullable(url, getUrl())) {
                        return false;
                    } else {
                        if (options.isRequestRecordingEnabled()) {
                            CommonWebView.this.requestMonitor.recordPageRequest(CommonWebView.this.getUrl(), webResourceRequest);
                        }
                        if (webResourceRequest.isRedirect()) {
                            return false;
                        }
                        if (webResourceRequest.hasGesture()) {
                            KeyboardUtils.hideKeyboard((Activity) getContext(), null);
                            callback.loadRequestUrl(webResourceRequest);
                            return true;
                        }
                        return false;
                    }
                }
                callback.onResourceRequest(webResourceRequest);
                return true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView webView, final HttpAuthHandler httpAuthHandler, String host, String realm) {
                // The dialog cannot be dismissed by back or outside taps, so the handler is
                // resolved only by the two buttons.
                final Dialog dialog = DialogHelper.createScreenWidthDialog((Activity) CommonWebView.this.getContext(), LayoutIds.httpAuthDialog);
                dialog.setCancelable(false);
                final View decorView = dialog.getWindow().getDecorView().getRootView();
                final EditText usernameInput = decorView.findViewById(ResIds.usernameInput);
                final EditText passwordInput = decorView.findViewById(ResIds.passwordInput);
                decorView.findViewById(ResIds.cancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogHelper.dismissSafely(dialog);
                        httpAuthHandler.cancel();
                    }
                });
                decorView.findViewById(ResIds.okButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String username = usernameInput.getText().toString();
                        String password = passwordInput.getText().toString();
                        // Both fields are required; with either one empty, OK does nothing and the
                        // dialog stays open.
                        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                            return;
                        }
                        DialogHelper.dismissSafely(dialog);
                        httpAuthHandler.proceed(username, password);
                    }
                });
                DialogHelper.showIfActive(dialog);
            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
                Activity activity = (Activity) getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, StringIds.ALERT_DIALOG_THEME);
                builder.setMessage("SSL Certificate error. Do you want to continue anyway?");
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sslErrorHandler.proceed();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sslErrorHandler.cancel();
                    }
                });
                DialogHelper.showIfActive(builder.create());
            }
        });
        setDownloadListener(new DownloadListener() {
            // Content disposition is not passed on; the host gets the URL, user agent, MIME type
            // and length.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // contentLength is -1 when the length is unknown (chunked or streamed); the download still starts
                callback.onDownloadStart(url, userAgent, mimetype, contentLength);
            }
        });
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // unknown, edit text, e-mail, geo and phone targets keep the default handling
                int[] defaultTypes = {WebView.HitTestResult.UNKNOWN_TYPE, WebView.HitTestResult.EDIT_TEXT_TYPE,
                        WebView.HitTestResult.EMAIL_TYPE, WebView.HitTestResult.GEO_TYPE, WebView.HitTestResult.PHONE_TYPE};
                // Other hit types, such as images and links, fall through to queryTouchDom.
                WebView.HitTestResult hitTestResult = getHitTestResult();
                for (int type : defaultTypes) {
                    if (hitTestResult.getType() == type) {
                        return false;
                    }
                }
                // Returning false lets the default long-press handling run after the element
                // query.
                queryTouchDom();
                return false;
            }
        });
        // Exposes a JsBridge for this view to page scripts as window.__native__.
        addJavascriptInterface(new JsBridge(this), "__native__");
        // Runs last so the option values override the defaults set above.
        applySettings();
    }
}
