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
 * the browser settings on the getters that CommonWebView reads for them.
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
        return browserFullscreenContainer != null ? browserFullscreenContainer : (ViewGroup) pageFullscreenContainer;
    }

    @Override
    public boolean isIncognito() {
        return incognito;
    }

    @Override
    public View getLoadingView(CommonWebView webView) {
        return ((View) webView.getParent()).findViewById(ViewIds.progressView);
    }

    // Read as "windows may not open by themselves".
    @Override
    public boolean isLoadImagesEnabled() {
        return AdBlockSettings.isPopupBlocked();
    }

    // Read as the text zoom in percent.
    @Override
    public int getProgressMax() {
        return AdBlockSettings.getPageScale();
    }

    // Read as the desktop user agent.
    @Override
    public boolean isDownloadEnabled() {
        return AdBlockSettings.isDesktopMode() || "Chrome PC".equals(AdBlockSettings.getUserAgent());
    }

    // Read as "block network images".
    @Override
    public boolean isFullscreenEnabled() {
        return !AdBlockSettings.isImageEnabled();
    }

    @Override
    public boolean isJavascriptEnabled() {
        return AdBlockSettings.isJavascriptEnabled();
    }

    // Read as "record the page's requests" for the request list.
    @Override
    public boolean isZoomEnabled() {
        return true;
    }

    // Read as the web dark mode, "Dark" or "Light"; the menu's Night Mode forces "Dark".
    @Override
    public String getUserAgentName() {
        return Browser.nightMode ? "Dark" : AdBlockSettings.getDarkMode(pageFullscreenContainer.getContext());
    }

    @Override
    public String getUserAgent(Context context) {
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
