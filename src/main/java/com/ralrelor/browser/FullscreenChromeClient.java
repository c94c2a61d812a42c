/*
 * Answers a page web view's WebViewOptions queries. The fullscreen container, the incognito flag
 * and the page view come from the constructor and are fixed for the tab. Zoom, images, JavaScript,
 * popups, desktop mode, user agent and dark mode are read from AdBlockSettings on every call. The
 * loading view is looked up next to the web view.
 */
package com.ralrelor.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.WebViewOptions;

import app.res2.ViewIds;
import app.signin.AdBlockSettings;

/**
 * The options of a page's web view: the containers that take a fullscreen video, incognito, and
 * the browser settings.
 */
final class FullscreenChromeClient extends WebViewOptions {

    private final FrameLayout browserFullscreenContainer;
    private final View pageFullscreenContainer;
    private final boolean incognito;

    FullscreenChromeClient(FrameLayout browserFullscreenContainer, View pageFullscreenContainer, boolean incognito) {
        this.browserFullscreenContainer = browserFullscreenContainer;
        this.pageFullscreenContainer = pageFullscreenContainer;
        this.incognito = incognito;
    }

    // The browser's container covers the toolbars; the page's own one is the fallback.
    @Override
    public ViewGroup getContainer() {
        // If the browser container is null, the page container must be a ViewGroup or the cast
        // throws; if both are null the result is null.
        return browserFullscreenContainer != null ? browserFullscreenContainer : (ViewGroup) pageFullscreenContainer;
    }

    @Override
    public boolean isIncognito() {
        return incognito;
    }

    @Override
    public View getLoadingView(CommonWebView webView) {
        // Searches the web view's parent for the progress view, so the web view must already sit
        // in a parent that is a View.
        return ((View) webView.getParent()).findViewById(ViewIds.progressView);
    }

    @Override
    public boolean isPopupBlocked() {
        return AdBlockSettings.isPopupBlocked();
    }

    @Override
    public int getTextZoom() {
        return AdBlockSettings.getPageScale();
    }

    @Override
    public boolean isDesktopMode() {
        // Desktop mode is on either by its own switch or when the chosen user agent is "Chrome
        // PC".
        return AdBlockSettings.isDesktopMode() || "Chrome PC".equals(AdBlockSettings.getUserAgent());
    }

    @Override
    public boolean isNetworkImageBlocked() {
        return !AdBlockSettings.isImageEnabled();
    }

    @Override
    public boolean isJavascriptEnabled() {
        return AdBlockSettings.isJavascriptEnabled();
    }

    // The request list shows what was recorded.
    @Override
    public boolean isRequestRecordingEnabled() {
        return true;
    }

    // The menu's Night Mode forces "Dark".
    @Override
    public String getDarkMode() {
        // Uses the page container's Context for the settings lookup, so that container must not be
        // null when Night Mode is off.
        return Browser.nightMode ? "Dark" : AdBlockSettings.getDarkMode(pageFullscreenContainer.getContext());
    }

    @Override
    public String getUserAgent(Context context) {
        // Only "iPhone" and "iPad" get a fixed string here; any other choice, "Chrome PC"
        // included, falls back to the base class's agent, and a null choice would make the switch
        // throw.
        switch (AdBlockSettings.getUserAgent()) {
            case "iPhone":
                return "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1";
            case "iPad":
                return "Mozilla/5.0 (iPad; CPU OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1";
            default:
                return super.getUserAgent(context);
        }
    }
}
