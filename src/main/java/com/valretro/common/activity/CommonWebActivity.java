/*
 * Activity that shows a single URL in a CommonWebView. start puts the URL in the "url" extra.
 * onCreate then inflates the layout, finds the container and the web view, wires options and
 * callbacks through init, and loads that extra. Back navigation, whether from the system button or
 * from the page through onGoBack, walks the web history first. The activity finishes only when
 * there is no page to go back to.
 */
package com.valretro.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.WebViewOptions;
import com.valretro.common.webview.WebViewCallback;

import app.res.LayoutIds;
import app.res.ResIds;

public class CommonWebActivity extends BaseActivity {
    private CommonWebView webView;
    private FrameLayout container;

    public static void start(Context context, String url) {
        // paths starting with "/" are loaded from the app assets
        if (url.startsWith("/")) {
            url = "file:///android_asset" + url;
        }
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The null check covers the time after onDestroy has released the view.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.webActivity);
        this.container = findViewAs(ResIds.containerId, FrameLayout.class);
        this.webView = findViewAs(ResIds.webViewId, CommonWebView.class);
        // init runs before loadUrl so the options and callback are attached when the first page
        // loads.
        init();
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private void init() {
        WebViewOptions options = new WebViewOptions() {
            @Override
            public ViewGroup getContainer() {
                return CommonWebActivity.this.container;
            }

            @Override
            public boolean isMediaGestureRequired() {
                // Pages opened here may play media without a user gesture
                // (this getter drives setMediaPlaybackRequiresUserGesture).
                return false;
            }
        };
        WebViewCallback callback = new WebViewCallback(webView) {
            @Override
            public void onGoBack() {
                if (CommonWebActivity.this.webView != null && CommonWebActivity.this.webView.canGoBack()) {
                    CommonWebActivity.this.webView.goBack();
                } else {
                    CommonWebActivity.this.finish();
                }
            }

            @Override
            public void onClose() {
                // Closing from the page ends the activity without consulting the web history.
                CommonWebActivity.this.finish();
            }
        };
        webView.setup(options, callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            // Nulled so later back-press checks skip the destroyed view.
            webView = null;
        }
    }

}
