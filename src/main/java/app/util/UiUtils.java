/*
 * Posts a Runnable to an activity's UI thread, silently dropping it when the activity is null.
 */
package app.util;

import android.app.Activity;

public class UiUtils {
    public static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(runnable);
    }
}
