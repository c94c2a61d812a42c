package app.ui2;

import android.app.Activity;

/**
 * Hands a link on beyond this browser: open sends it (or any text) to the user's other devices,
 * show shows it as a QR code for another device to scan.
 */
public final class LinkOpener {

    /**
     * Any text may be passed, not only a URL.
     */
    public static void open(Activity activity, String content) {
        SendTextActivity.launch(activity, content);
    }

    public static void show(Activity activity, String url) {
        QrCodeActivity.launch(activity, url);
    }
}
