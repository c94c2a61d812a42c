package app.ui2;

import android.app.Activity;

import com.valretro.common.activity.BaseApplication;

/**
 * The application the library screens' tests run in: the program's BaseApplication (database,
 * current activity) with the launch already done.
 */
public class LibraryTestApp extends BaseApplication {
    @Override
    public Class<? extends Activity> getLaunchActivity() {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Marks the launch as done, so the tests can open library screens directly without going
        // through a launch activity.
        markLaunched();
    }
}
