package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

/**
 * The app's version and meta-data, and the folders downloads go to.
 */
public class AppInfo {

    /**
     * The shared folder of the type on the device's own storage, e.g. Download.
     */
    public static File getPublicDir(Context context, String type) {
        // type is one of Environment's DIRECTORY_ names, e.g. DIRECTORY_DOWNLOADS.
        return Environment.getExternalStoragePublicDirectory(type);
    }

    /**
     * The app's folder of the type on a removable SD card, or null when there is none.
     */
    public static File getAppDir(Context context, String type) {
        // Entry 0 is the primary storage's folder and later entries are secondary volumes, so only
        // the second is returned. An entry can be null while its volume is unavailable.
        File[] dirs = context.getExternalFilesDirs(type);
        return dirs.length > 1 ? dirs[1] : null;
    }

    /**
     * The root of the device's own shared storage.
     */
    public static File getStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The app's own package is always installed, so the checked exception becomes an unchecked
     * one.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long getVersionCode(Context context) {
        // The long form also carries versionCodeMajor in its high 32 bits.
        return getPackageInfo(context).getLongVersionCode();
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * A string meta-data value of the application in the manifest.
     */
    public static String getMetaString(Context context, String key, String defaultValue) {
        try {
            // Without GET_META_DATA the metaData bundle stays null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // An app with no meta-data has a null bundle. A missing key, or a value of another
            // type, gives defaultValue.
            return metaData != null ? metaData.getString(key, defaultValue) : defaultValue;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }
}
