/*
 * Wraps common system services and intents: clipboard, connectivity, process lookup, night mode,
 * and launching viewers, the app store, settings, share and email screens. Every launching helper
 * goes through start, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity and
 * turns a missing handler into a short toast instead of an exception. verifyAccess shows the
 * device credential screen through the activity's result contract and reports the outcome to a
 * callback.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.valretro.common.activity.BaseActivity;

import java.io.File;
import java.util.function.Consumer;

import app.activity.result.ActivityResultContract2;

/**
 * Small helpers over the Android system services and intents.
 */
public class AndroidUtils {

    /**
     * The running application, for callers that are handed no Context (FileCleaner.clearFiles,
     * WebappConfig.getInstance).
     */
    public static Context getApplicationContext() {
        try {
            // Calls the framework's ActivityThread.currentApplication by reflection; any failure
            // is printed and gives null, so callers must handle null.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getCpuAbi() {
        // All supported ABIs joined by commas, most preferred first, e.g. "arm64-v8a,armeabi-v7a".
        return String.join(",", Build.SUPPORTED_ABIS);
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may give null, which is handled like an empty list; a pid found
        // in no entry also gives null.
        if (manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * The system's dark mode, read from the application, whose configuration the app's own
     * night mode does not override.
     */
    public static boolean isNightMode(Context context) {
        int uiMode = context.getApplicationContext().getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as unavailable, as does no active
        // network at all.
        return info != null && info.isConnected();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is only the clip's label; the copied content is the given text.
        manager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * An empty clipboard gives "".
     */
    public static String getClipboardText(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = manager.getPrimaryClip();
        // Only the first clip item is read, and an item without text, whose getText is null, also
        // gives "".
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity, such as the
            // application, needs a new task or the system throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught; the toast is the user's only sign that nothing
            // opened.
            Toast.makeText(context, "no app can open it", Toast.LENGTH_SHORT).show();
        }
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Lets the user choose the app every time.
     */
    public static void openWith(Activity activity, String url) {
        // The chooser keeps a default app from being used without asking.
        start(activity, Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Open with"));
    }

    /**
     * pathOrUri is an absolute file path or a content uri.
     */
    public static void openFile(Context context, String pathOrUri) {
        // A leading "/" marks a file path, wrapped with Uri.fromFile; anything else is parsed as
        // given, and the MIME type is looked up from the original string.
        Uri uri = pathOrUri.startsWith("/") ? Uri.fromFile(new File(pathOrUri)) : Uri.parse(pathOrUri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, FileUtils2.getMimeType(pathOrUri));
        // The read grant lets the chosen viewer open a content uri it could not read otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    public static void openAppStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // When no app handles market: links, the same details page is opened as an https URL
        // instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        start(context, intent);
    }

    public static void openAppDetails(Context context, String packageName) {
        start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }

    /**
     * Only the user can clear another app's default: opens that app's settings, or the default
     * apps settings when the package is unknown.
     */
    public static void clearDefaultBrowser(Context context, String packageName) {
        if (packageName != null) {
            openAppDetails(context, packageName);
        } else {
            start(context, new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        }
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is titled with the caller's title, and the text travels as EXTRA_TEXT.
        start(context, Intent.createChooser(intent, title));
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // ACTION_SENDTO with a mailto: URI leaves only apps that handle mailto links as handlers.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent);
    }

    /**
     * Asks for the device's screen lock; the callback gets null when it was confirmed, else the
     * reason. A device with no screen lock is refused.
     */
    public static void verifyAccess(BaseActivity activity, Consumer<String> callback) {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // With no PIN, pattern or password set, the callback gets the reason at once and no screen
        // is shown.
        if (!keyguard.isDeviceSecure()) {
            callback.accept("set a screen lock first");
            return;
        }
        activity.startForResult(new ActivityResultContract2<Boolean>() {
            @Override
            public Intent createIntent(Context context) {
                // "Secure Folder" is the title on the system's confirm screen; the description is
                // left null.
                return keyguard.createConfirmDeviceCredentialIntent("Secure Folder", null);
            }

            @Override
            public Boolean parseResult(int resultCode, Intent intent) {
                // Always true; whether access was confirmed is carried by the success flag of
                // onActivityResult, not by this value.
                return true;
            }

            @Override
            public void onActivityResult(boolean success, Boolean result) {
                callback.accept(success ? null : "verify failed");
            }
        });
    }
}
