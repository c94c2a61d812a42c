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
    public static final int webView = R.id.webView;
    public static final int videoContainer = R.id.videoContainer;
    public static final int title = R.id.title;
    public static final int progress = R.id.progress;
    public static final int header = R.id.header;
    public static final int close = R.id.close;
}
