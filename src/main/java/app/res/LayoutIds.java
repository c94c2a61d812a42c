package app.res;

import com.valretro.vfat.R;

/**
 * Resource ids of the shared dialogs and views.
 */
public final class LayoutIds {
    public static final int webActivity = R.layout.webview_web_activity;
    public static final int httpAuthDialog = R.layout.webview_http_auth_dialog;
    public static final int webViewDialog = R.layout.webview_dialog;
}
