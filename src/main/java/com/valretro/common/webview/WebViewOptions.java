package com.valretro.common.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

public class WebViewOptions {
    public View getLoadingView(CommonWebView webView) {
        return null;
    }

    // text zoom in percent (CommonWebView.applySettings)
    public int getProgressMax() {
        return 100;
    }

    // true blocks pages from opening windows by script
    public boolean isLoadImagesEnabled() {
        return true;
    }

    public boolean isJavascriptEnabled() {
        return true;
    }

    // true blocks network images
    public boolean isFullscreenEnabled() {
        return false;
    }

    // true records the page's requests in the RequestMonitor
    public boolean isZoomEnabled() {
        return false;
    }

    public boolean isIncognito() {
        return false;
    }

    // true makes media playback wait for a user gesture
    public boolean isCacheEnabled() {
        return true;
    }

    // dark mode: "Dark", "Light", or anything else to follow the system
    public String getUserAgentName() {
        return "System Default";
    }

    public String getUserAgent(Context context) {
        // 去掉WebView标识
        return WebSettings.getDefaultUserAgent(context).replace("; wv", "");
    }

    public ViewGroup getContainer() {
        return null;
    }

    // desktop mode: desktop user agent and common_webview_desktop.js
    public boolean isDownloadEnabled() {
        return false;
    }

    public String getCustomTitle() {
        return null;
    }
}
