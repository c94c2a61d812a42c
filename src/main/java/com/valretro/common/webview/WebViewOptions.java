/*
 * Supplies the default settings a CommonWebView is set up with; subclasses override single
 * methods, as WebViewDialog does for the loading view.
 */
package com.valretro.common.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

public class WebViewOptions {
    public View getLoadingView(CommonWebView webView) {
        return null;
    }

    // in percent
    public int getTextZoom() {
        return 100;
    }

    /**
     * Popups are blocked unless a subclass returns false.
     */
    public boolean isPopupBlocked() {
        return true;
    }

    public boolean isJavascriptEnabled() {
        return true;
    }

    public boolean isNetworkImageBlocked() {
        return false;
    }

    public boolean isRequestRecordingEnabled() {
        return false;
    }

    public boolean isIncognito() {
        return false;
    }

    public boolean isMediaGestureRequired() {
        return true;
    }

    // dark mode: "Dark", "Light", or anything else to follow the system
    public String getDarkMode() {
        return "System Default";
    }

    /**
     * Starts from the platform's default user agent and removes every "; wv" token, so "...; wv)
     * AppleWebKit..." becomes "...) AppleWebKit...".
     */
    public String getUserAgent(Context context) {
        // 去掉WebView标识
        return WebSettings.getDefaultUserAgent(context).replace("; wv", "");
    }

    public ViewGroup getContainer() {
        return null;
    }

    public boolean isDesktopMode() {
        return false;
    }

    public String getCustomTitle() {
        return null;
    }
}
