/*
 * Requests coarse and fine location together through the activity's requestPermissionsThen,
 * handing the caller's callback to it unchanged.
 */
package app.util;

import android.Manifest;

import com.valretro.common.activity.BaseActivity;

import java.util.function.Consumer;

public class LocationPermission {

    public static void requestLocationPermission(BaseActivity activity, Consumer<Boolean> callback) {
        activity.requestPermissionsThen(
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                },
                callback);
    }
}
