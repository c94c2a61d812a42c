/*
 * Writes error or debug messages to Logcat in pieces of at most 2048 characters, so a
 * 5000-character message becomes three entries of 2048, 2048 and 904.
 */
package app.util;

import android.util.Log;

public class LogUtils {

    public static void logError(String tag, String message) {
        while (message.length() > 2048) {
            Log.e(tag, message.substring(0, 2048));
            message = message.substring(2048);
        }
        Log.e(tag, message);
    }

    public static void logDebug(String tag, String message) {
        while (message.length() > 2048) {
            Log.d(tag, message.substring(0, 2048));
            message = message.substring(2048);
        }
        Log.d(tag, message);
    }
}
