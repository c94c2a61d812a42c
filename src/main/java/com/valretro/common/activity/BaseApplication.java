/*
 * Application base that tracks which activity is current and whether any activity is visible, and
 * holds the state BaseActivity shares across screens. Lifecycle callbacks registered in onCreate
 * keep startedCount equal to the number of started activities. The step from 0 to 1 sets
 * inBackground to false and calls onEnterForeground, and the step from 1 to 0 sets it to true and
 * calls onEnterBackground. Subclasses name the boot screen through getLaunchActivity and call
 * markLaunched once booting is done; until then BaseActivity redirects to that screen. The pending
 * permission and activity-result callbacks are single slots that BaseActivity writes and reads.
 */
package com.valretro.common.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import app.util.LockedDatabase;

import app.activity.result.ActivityResultContract2;

public abstract class BaseApplication extends MultiDexApplication {
    protected static final String TAG = BaseApplication.class.getSimpleName();

    /**
     * -1 means boot is not finished. Only markLaunched changes it, to the value 1 that
     * BaseActivity checks.
     */
    protected int launchStep = -1;

    /**
     * Weak, so a finished activity can still be collected, in which case get() returns null.
     */
    protected volatile WeakReference<Activity> currentActivity;
    protected volatile int startedCount = 0;
    protected volatile boolean inBackground = true;

    protected volatile Consumer<Boolean> permissionCallback;
    protected ActivityResultContract2 activityResultCallback;

    public static BaseApplication from(Context context) {
        return (BaseApplication) context.getApplicationContext();
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Both creation and resume mark the activity as current, so the most recent one
                // wins.
                currentActivity = new WeakReference<>(activity);
                inBackground = false;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counting starts, rather than flipping a flag per activity, keeps a switch
                // between two activities from reporting a trip to the background. In such a switch
                // the new activity starts before the old one stops, so the count goes 1, 2, 1 and
                // never reaches 0.
                startedCount++;
                if (startedCount == 1) {
                    inBackground = false;
                    onEnterForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
                inBackground = false;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                if (startedCount == 0) {
                    inBackground = true;
                    onEnterBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public synchronized boolean isCurrentActivity(Activity checkOnly) {
        // Returns true only when the tracked activity is still alive, is the same instance as
        // checkOnly, and the app is in the foreground.
        if (currentActivity == null) {
            return false;
        }
        Activity current = currentActivity.get();
        if (current == null) {
            return false;
        }
        if (current != checkOnly) {
            return false;
        }
        return !inBackground;
    }

    public synchronized boolean isBackground() {
        return inBackground;
    }

    public abstract Class<? extends Activity> getLaunchActivity();

    public void onEnterForeground() {}

    public void onEnterBackground() {}

    public synchronized void markLaunched() {
        launchStep = 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Context thisApplication = getApplicationContext();

        StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(vmBuilder.build());
        vmBuilder.detectFileUriExposure();
        // Runs with the application context during Application.onCreate, which comes before any
        // activity is created.
        LockedDatabase.initDatabase(thisApplication);

        registerLifecycleCallbacks();
    }
}
