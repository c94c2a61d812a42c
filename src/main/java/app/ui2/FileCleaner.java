package app.ui2;

import android.content.Context;

import java.io.File;

import app.util.AndroidUtils;
import app.util.FileUtils2;

/**
 * Deletes the files the app keeps for itself: the cache folders (response cache, images, temporary
 * files, mini-app caches) and the offline pages under files/offline. Downloads, scripts and the
 * database are left alone.
 */
public final class FileCleaner {

    public static void clearFiles() {
        Context context = AndroidUtils.getApplicationContext();
        // Without an application there are no folders to find, so nothing is deleted.
        if (context == null) {
            return;
        }
        clearChildren(context.getCacheDir());
        // This is null when external storage is unavailable; clearChildren then does nothing.
        clearChildren(context.getExternalCacheDir());
        FileUtils2.deleteRecursively(new File(context.getFilesDir(), "offline"));
    }

    // The folder itself stays, only what it holds is deleted.
    private static void clearChildren(File dir) {
        // A missing folder, or one that cannot be listed, gives null and is left alone.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileUtils2.deleteRecursively(file);
        }
    }
}
