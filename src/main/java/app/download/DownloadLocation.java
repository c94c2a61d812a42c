/*
 * Builds the list of places a download can be saved and tracks which one the user picked.
 * listLocations always puts the public Downloads folder first, and adds the app's own download
 * folder second only when AppInfo returns one. current reads the stored name from one key-value
 * entry and maps it onto that list. chooseLocation shows a popup whose items write that same entry
 * and pass the chosen name to the callback.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.valretro.common.util.KeyValueUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import app.util.AppInfo;
import app.util.DialogHelper;

public class DownloadLocation {
    public String name;
    public String path;

    /**
     * Returns null only for SDCard when the app folder is unavailable; any name not in the switch
     * yields a location with a null path.
     */
    private static DownloadLocation createLocation(Context context, String name) {
        DownloadLocation location = new DownloadLocation();
        location.name = name;
        switch (name) {
            case "Downloads": {
                location.path = AppInfo.getPublicDir(context, Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                break;
            }
            case "SDCard": {
                File file = AppInfo.getAppDir(context, Environment.DIRECTORY_DOWNLOADS);
                if (file != null) {
                    location.path = file.getAbsolutePath();
                } else {
                    return null;
                }
                break;
            }
            default: {
                break;
            }
        }

        return location;
    }

    /**
     * Order matters: current relies on Downloads at index 0 and SDCard at index 1.
     */
    private static List<DownloadLocation> listLocations(Context context) {
        List<DownloadLocation> locations = new LinkedList<>();
        locations.add(createLocation(context, "Downloads"));
        DownloadLocation sdcardLocation = createLocation(context, "SDCard");
        if (sdcardLocation != null) {
            locations.add(sdcardLocation);
        }
        return locations;
    }

    public static DownloadLocation current(Context context) {
        List<DownloadLocation> locations = listLocations(context);
        // With a single entry the stored choice is ignored, so a saved SDCard choice falls back to
        // Downloads when that folder is unavailable.
        if (locations.size() == 1) {
            return locations.get(0);
        }
        // Defaults to Downloads when nothing has been stored yet.
        if ("SDCard".equals(KeyValueUtil.getString("DownloadLocation_Current_Location", "Downloads"))) {
            return locations.get(1);
        } else {
            return locations.get(0);
        }
    }

    private static void saveLocation(DownloadLocation location, Consumer callback) {
        // Stores the name rather than the path, so current recomputes the path on every call.
        KeyValueUtil.put("DownloadLocation_Current_Location", location.name);
        callback.accept(location.name);
    }

    public static void chooseLocation(Activity activity, View view, Consumer<String> callback) {
        DialogHelper.PopupMenuBuilder menu = DialogHelper.popupMenu(activity, view);
        List<DownloadLocation> locations = listLocations(activity);
        for (DownloadLocation location : locations) {
            menu.addItem(location.name, () -> DownloadLocation.saveLocation(location, callback));
        }

        menu.show();
    }
}
