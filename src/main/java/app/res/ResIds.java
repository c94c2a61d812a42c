/*
 * Collects the view ids that the shared webview screens, the HTTP login dialog and the frame
 * dialogs look up, each a copy of its generated R.id.
 */
package app.res;

import com.valretro.vfat.R;

/**
 * Resource ids of the shared dialogs and views.
 */
public final class ResIds {
    public static final int containerId = R.id.container;
    public static final int webViewId = R.id.webView;
    public static final int usernameInput = R.id.usernameInput;
    public static final int passwordInput = R.id.passwordInput;
    public static final int cancelButton = R.id.cancelButton;
    public static final int okButton = R.id.okButton;
    /**
     * webView and webViewId hold the same R.id.webView, so either name finds the same view.
     */
    public static final int webView = R.id.webView;
    public static final int videoContainer = R.id.videoContainer;
    public static final int title = R.id.title;
    public static final int progress = R.id.progress;
    public static final int header = R.id.header;
    public static final int close = R.id.close;
    public static final int MESSAGE_TEXT_ID = R.id.messageText;
    public static final int CONFIRM_BUTTON_ID = R.id.confirmButton;
    /**
     * CANCEL_BUTTON_ID and cancelButton are both R.id.cancelButton, just as LOADING_MESSAGE_ID and
     * loadingText below are both R.id.loadingText.
     */
    public static final int CANCEL_BUTTON_ID = R.id.cancelButton;
    public static final int LOADING_MESSAGE_ID = R.id.loadingText;
    public static final int loadingText = R.id.loadingText;
    public static final int TITLE_ID = R.id.titleText;
    public static final int LIST_ID = R.id.list;
    public static final int SELECT_ALL_ID = R.id.selectAll;
    public static final int INPUT_TEXT_ID = R.id.inputText;
    public static final int INPUT_LAYOUT_ID = R.id.inputLayout;
}
