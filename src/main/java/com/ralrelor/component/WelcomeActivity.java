/*
 * Serves as the launch screen. It prepares the application first, then runs a license check, and
 * it continues only when that check invokes its callback. The callback works out a start URL from
 * the launch intent, hands it to MainActivity and closes this screen. Three sources can supply the
 * URL: the intent's data URI, text shared from another app, and a LaunchParam extra. A later
 * source overrides an earlier one. When none gives a URL, the main screen opens without one after
 * a short background delay.
 */
package com.ralrelor.component;

import app.signin.ScriptManager;
import app.util.StringUtils;
import app.util.TaskRunner;
import app.license.LicenseManager;
import app.browser.VfatApplication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public final class WelcomeActivity extends AppCompatActivity {
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Application preparation runs before super.onCreate, so it happens ahead of the base
        // activity's own setup.
        VfatApplication.getInstance(this).prepare();
        super.onCreate(savedInstanceState);

        // startLaunch is reached only through this callback, so if checkLicense never invokes it,
        // the screen stays open and nothing is launched.
        LicenseManager.checkLicense(this, VfatApplication.getInstance(this).getPublicKey(), ScriptManager.getStoreUrl(this), () -> startLaunch());
    }

    private void startLaunch() {
        handleLaunchIntent();
    }

    private void handleLaunchIntent() {
        Log.d(TAG, "启动开始");

        Uri data = getIntent().getData();
        String openUrl = null;
        if (data != null) {
            openUrl = LaunchParam.getOpenUrl(data.toString(), true);
            Log.d(TAG, "广播启动: " + openUrl);

            // 特定值，不启动主页面
            if (data.toString().equals("http://ralrelor/default")) {
                // A data URI equal to exactly this literal closes the screen with no main page,
                // and the URL converted just above is discarded.
                finish();
                return;
            }
        }

        // 别应用通过分享跳转过来
        String shareText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // Non-empty shared text replaces any URL already derived from the data URI.
        if (!StringUtils.isEmpty(shareText)) {
            openUrl = LaunchParam.getOpenUrl(shareText, true);
            Log.d(TAG, "分享启动: " + openUrl);
        }

        String launchParam = getIntent().getStringExtra(LaunchParam.Intent_Name);
        // The LaunchParam extra is used verbatim, without getOpenUrl conversion, and takes
        // priority over both earlier sources.
        if (!StringUtils.isEmpty(launchParam)) {
            openUrl = launchParam;
        }

        // This is null only when no source produced a value, or when getOpenUrl itself returned
        // null.
        if (openUrl != null) {
            // 直接跳转
            Log.d(TAG, "启动参数: " + openUrl);
            MainActivity.launchWithParam(this, openUrl);
            finish();
        } else {
            // 延时后再跳转
            TaskRunner.execute(this, new TaskRunner.TaskCallback() {
                @Override
                public Object doInBackground(TaskRunner.LoadingTask task) {
                    try {
                        // 延时
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    return null;
                }

                @Override
                public void onFinished(Object result) {
                    MainActivity.launchWithParam(WelcomeActivity.this, null);
                    finish();
                }
            });
        }
    }

    // 屏蔽返回键
    @Override
    public void onBackPressed() {
    }
}
