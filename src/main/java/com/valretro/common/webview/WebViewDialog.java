/*
 * Shows a CommonWebView in a screen-width dialog built from a layout, with title and progress
 * text, a close button and a container used as the loading view. The constructor finds the views,
 * sizes the header, wires dismissal and binds the web view, so show can follow construction
 * directly. Dismissing the dialog destroys the web view, after which getWebView returns null.
 */
package com.valretro.common.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.ResIds;
import app.util.DialogHelper;

public final class WebViewDialog {
    private TextView titleView;
    private TextView progressView;
    private CommonWebView webView;
    private LinearLayout videoContainer;
    private Dialog dialog;

    public WebViewDialog(Context context) {
        // The context must be an Activity, since the dialog helper and the header sizing both use
        // it as one.
        Activity activity = (Activity) context;
        this.dialog = DialogHelper.createScreenWidthDialog(activity, LayoutIds.webViewDialog);
        View contentView = this.dialog.getWindow().getDecorView().getRootView();
        this.webView = contentView.findViewById(ResIds.webView);
        this.videoContainer = contentView.findViewById(ResIds.videoContainer);
        this.titleView = contentView.findViewById(ResIds.title);
        this.progressView = contentView.findViewById(ResIds.progress);

        RelativeLayout header = contentView.findViewById(ResIds.header);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) header.getLayoutParams();
        // The header gets half the activity's decor height as measured at this moment, e.g. 1000
        // px for a 2000 px decor.
        layoutParams.height = (int) (activity.getWindow().getDecorView().getHeight() * 0.5f);
        header.setLayoutParams(layoutParams);

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (webView != null) {
                    webView.destroy();
                    webView = null;
                }
            }
        });

        View closeButton = contentView.findViewById(ResIds.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.dismissSafely(dialog);
            }
        });

        this.bindWebView();
    }

    private void bindWebView() {
        WebViewOptions options = new WebViewOptions() {
            @Override
            public View getLoadingView(CommonWebView webView) {
                return videoContainer;
            }
        };
        // Back navigates the web view, progress is shown as text such as "42%", the title fills
        // the title view and close dismisses the dialog.
        WebViewCallback callback = new WebViewCallback(this.webView) {
            @Override
            public void onGoBack() {
                WebViewDialog.this.webView.goBack();
            }

            @Override
            public void onProgressChanged(int progress) {
                progressView.setText(progress + "%");
            }

            @Override
            public void onTitleChanged(String title) {
                titleView.setText(title);
            }

            @Override
            public void onClose() {
                DialogHelper.dismissSafely(dialog);
            }
        };
        // Runs last in the constructor, after every view field it reads has been found.
        this.webView.setup(options, callback);
    }

    public CommonWebView getWebView() {
        return this.webView;
    }

    public void show() {
        DialogHelper.showIfActive(this.dialog);
    }
}
