package app.webapp.bridge;

import com.valretro.common.webview.CommonWebView;

/**
 * The native object a web app's page reaches as window.PlusNative.
 */
public class PlusNativeBridge {
    private final CommonWebView webView;

    /**
     * Holds the web view whose page reaches this object as window.PlusNative.
     */
    public PlusNativeBridge(CommonWebView webView) {
        this.webView = webView;
    }
}
