/*
 * Base for the host's reactions to web view events: subclasses must supply close and back
 * handling, while the notification hooks default to doing nothing, shouldOverrideUrl to false,
 * shouldAllowUrl to true and interceptRequest to null. It keeps the CommonWebView it was built
 * for, into which popup navigations are loaded.
 */
package com.valretro.common.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class WebViewCallback {
    // constructor
    public WebViewCallback(CommonWebView webView) {
        this.webView = webView;
    }

    private CommonWebView webView;

    // close webView视图
    public abstract void onClose();

    // optional
    public boolean shouldOverrideUrl(String url) {
        return false;
    }
    public boolean shouldAllowUrl(String url) {
        return true;
    }
    public void onDownloadStart(String url, String userAgent, String mimeType, long contentLength) {
    }
    public void onResourceRequest(WebResourceRequest request) {
    }
    public void onProgressChanged(int progress) {
    }
    public void onTitleChanged(String title) {
    }
    public void onFavicon(Bitmap icon) {
    }
    public void onPageStarted(String url) {
    }
    public void onPageFinished(String url) {
    }
    public void onDomInfo(DomInfo domInfo) {
    }

    public abstract void onGoBack();

    // 在当前webView中打开请求地址
    public void loadRequestUrl(WebResourceRequest request) {
        String url = request.getUrl().toString();
        this.webView.loadUrl(url);
    }

    // 弹出窗口的首个跳转交给当前webView加载
    public WebView createPopupWebView() {
        WebView popupWebView = new WebView(webView.getContext());
        WebViewClient popupClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The popup is destroyed and returning true cancels its own load, so the URL opens
                // only in the main web view through loadRequestUrl, which subclasses can override.
                popupWebView.destroy();

                loadRequestUrl(request);

                return true;
            }
        };
        popupWebView.setWebViewClient(popupClient);
        return popupWebView;
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return null;
    }
}
