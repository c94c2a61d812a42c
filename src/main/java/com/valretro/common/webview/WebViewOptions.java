package com.valretro.common.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

public class WebViewOptions {
    public View getLoadingView(CommonWebView webView) {
        return null;
    }

    public int getProgressMax() {
        return 100;
    }

    public boolean isLoadImagesEnabled() {
        return true;
    }

    public boolean isJavascriptEnabled() {
        return true;
    }

    public boolean isFullscreenEnabled() {
        return false;
    }

    public boolean isZoomEnabled() {
        return false;
    }

    public boolean isIncognito() {
        return false;
    }

    public boolean isCacheEnabled() {
        return true;
    }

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

    public boolean isDownloadEnabled() {
        return false;
    }

    public String getCustomTitle() {
        return null;
    }
}
