/*
 * Base activity that puts every screen through the application's boot check and night-mode setup,
 * and gives it one shared mechanism for results and permissions. That state lives on
 * BaseApplication, not on the activity. startForResult and requestPermissionsThen store a callback
 * there, and the launcher's contract or onRequestPermissionsResult reads it back later. Each slot
 * holds one callback, so a second request started before the first returns replaces it. Both
 * helpers need onCreate to have run first, since it sets app and registers resultLauncher. Each
 * instance is also registered on the default EventBus from onCreate until onDestroy.
 */
package com.valretro.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.util.AndroidUtils;

import app.activity.result.ActivityResultContract2;
import app.activity.result.ResultBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every activity. When it is false and the system is in night mode,
     * the default night mode is left unchanged instead of being forced on.
     */
    public static boolean followSystemNightMode = true;
    protected BaseApplication app;
    protected ActivityResultLauncher<Object> resultLauncher;

    public void back(View view) {
        finish();
    }

    public View findView(int id) {
        return findViewById(id);
    }

    public <E> E findViewAs(int id, Class<E> clz) {
        // Unchecked cast that ignores clz, so a wrong type fails only with a ClassCastException
        // where the caller assigns the result.
        return (E) findView(id);
    }

    public <O> void startForResult(ActivityResultContract2<O> callback) {
        // Stored on the application because the contract built in onCreate reads this field in
        // createIntent and parseResult. The launch input itself is unused, hence null.
        app.activityResultCallback = callback;
        resultLauncher.launch(null);
    }

    /**
     * call onResult when all granted.
     */
    public void requestPermissionsThen(String[] permissions, Consumer<Boolean> onResult) {
        // Only permissions not yet granted are requested. If all are already held, the callback
        // runs at once with true and nothing is stored.
        List<String> dontAllowed = new ArrayList<String>();
        for (String permission : permissions) {
            int result = checkSelfPermission(permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                dontAllowed.add(permission);
            }
        }

        if (dontAllowed.size() > 0) {
            app.permissionCallback = onResult;
            // Request code 100 is never checked on the way back, because
            // onRequestPermissionsResult treats every request the same way.
            requestPermissions(dontAllowed.toArray(new String[dontAllowed.size()]), 100);
        }
        else {
            onResult.accept(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // auto night mode before super.onCreate
        if (AndroidUtils.isNightMode(this)) {
            if (followSystemNightMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }
        else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.onCreate(savedInstanceState);

        this.app = BaseApplication.from(this);
        // boot chain
        if (BaseApplication.from(this).launchStep != 1) {
            // Until markLaunched sets launchStep to 1, any activity opened here starts the launch
            // activity in a fresh task and closes itself. The return skips registering the
            // launcher and EventBus, so resultLauncher stays null on this path. A null launch
            // activity lets the activity continue normally.
            Class<? extends Activity> bootActivity = app.getLaunchActivity();
            if (bootActivity != null) {
                Intent intent = new Intent(this, bootActivity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
        }
        this.resultLauncher = registerForActivityResult(new ActivityResultContract<Object, ResultBox>() {
                @Override
                public ResultBox parseResult(int resultCode, Intent intent) {
                    ResultBox resultBox = new ResultBox();
                    // Only RESULT_OK lets the stored callback parse the data. Any other code, such
                    // as a cancel, yields handled false with result left unset.
                    if (resultCode == Activity.RESULT_OK) {
                        resultBox.handled = true;
                        resultBox.result = app.activityResultCallback.parseResult(resultCode, intent);
                    }
                    else {
                        resultBox.handled = false;
                    }
                    return resultBox;
                }

                @Override
                public Intent createIntent(Context context, Object input) {
                    return app.activityResultCallback.createIntent(context);
                }
            }
            , new ActivityResultCallback<ResultBox>() {
                @Override
                public void onActivityResult(ResultBox result) {
                    // Marks this activity as current and in the foreground before the callback
                    // runs, so isCurrentActivity(this) is true inside it.
                    app.currentActivity = new WeakReference<>(BaseActivity.this);
                    app.inBackground = false;
                    if (app.activityResultCallback != null) {
                        app.activityResultCallback.onActivityResult(result.handled, result.result);
                    }
                }
            });

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventAsync(Object event) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> dontAllowed = new ArrayList<String>();
        // Collects each permission whose result at the same index is not PERMISSION_GRANTED.
        for (int i = 0 ; i < grantResults.length ; i++){

            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){

                String permission = permissions[i];
                dontAllowed.add(permission);
            }
        }

        if (app.permissionCallback != null) {
            Consumer<Boolean> callback = app.permissionCallback;
            // Cleared before invoking, so each stored callback runs at most once.
            app.permissionCallback = null;
            // An empty result, as with a cancelled request, grants nothing and so reports false.
            callback.accept(dontAllowed.size() > 0 || grantResults.length == 0 ? Boolean.FALSE : Boolean.TRUE);
        }
    }
}
