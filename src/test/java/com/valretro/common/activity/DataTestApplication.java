package com.valretro.common.activity;

import android.app.Activity;

/** The program's BaseApplication, so tests start the data layer the way the program does. */
public class DataTestApplication extends BaseApplication {
    /**
     * The plain Activity is the launch screen. Tests check for its class name.
     */
    @Override
    public Class<? extends Activity> getLaunchActivity() {
        return Activity.class;
    }
}
