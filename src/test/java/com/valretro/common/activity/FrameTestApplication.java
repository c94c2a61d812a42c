package com.valretro.common.activity;

import android.app.Activity;

/** The program's BaseApplication, started as the launch screen leaves it: launched. */
public class FrameTestApplication extends BaseApplication {
    @Override
    public Class<? extends Activity> getLaunchActivity() {
        return Activity.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Marks the app as past its launch screen, so proxy hosts show their screens instead of
        // redirecting.
        markLaunched();
    }
}
