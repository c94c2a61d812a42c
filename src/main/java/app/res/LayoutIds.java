/*
 * Maps the shared webview screens and the frame dialogs (alert, confirm, loading, single and multi
 * choice, text input) to layout constants, each a copy of its R.layout id. The lowerCamel names
 * are the webview layouts, the UPPER_CASE ones the frame layouts; classes of the same simple name
 * sit in app.pro and app.res2, so the import decides which one a caller gets.
 */
package app.res;

import com.valretro.vfat.R;

/**
 * Resource ids of the shared dialogs and views.
 */
public final class LayoutIds {
    public static final int webActivity = R.layout.webview_web_activity;
    public static final int httpAuthDialog = R.layout.webview_http_auth_dialog;
    public static final int webViewDialog = R.layout.webview_dialog;
    public static final int ALERT_DIALOG_LAYOUT = R.layout.frame_dialog_alert;
    public static final int CONFIRM_DIALOG_LAYOUT = R.layout.frame_dialog_confirm;
    public static final int LOADING_LAYOUT = R.layout.frame_dialog_loading;
    public static final int SINGLE_CHOICE_LAYOUT = R.layout.frame_dialog_single_choice;
    public static final int CHOICE_ITEM_LAYOUT = R.layout.frame_item_choice;
    public static final int MULTI_CHOICE_LAYOUT = R.layout.frame_dialog_multi_choice;
    public static final int MULTI_CHOICE_ITEM_LAYOUT = R.layout.frame_item_multi_choice;
    public static final int TEXT_INPUT_LAYOUT = R.layout.frame_dialog_text_input;
}
