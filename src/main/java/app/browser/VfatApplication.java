/*
 * Provides the base Application, which works out at startup whether it runs in the app's main
 * process. Sign-in tracking on foreground and background, notification channel cleanup, the
 * QR-code shortcut and the push token request run only in the main process. AdblockRule.init runs
 * in every process. runIfPro and runIfLicensed gate features: pro status comes from the package
 * name, the same check chooses the license key, and a failure shows a toast instead of running the
 * callback.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valretro.common.activity.BaseApplication;
import com.ralrelor.component.LaunchParam;
import com.ralrelor.component.WelcomeActivity;
import com.ralrelor.entity.AdblockRule;

import java.util.Arrays;

import app.license.LicenseManager;
import app.res2.IconRes;
import signin.SignInTracker;
import app.util.AndroidUtils;
import app.util.NotificationUtils;
import app.util.StringUtils;

public abstract class VfatApplication extends BaseApplication {

    /**
     * Defaults to true and stays true when the process name cannot be read.
     */
    protected boolean mainProcess = true;

    public static VfatApplication getInstance(Context context) {
        // The cast throws ClassCastException unless the application object is a VfatApplication
        // subclass.
        return (VfatApplication) context.getApplicationContext();
    }

    @Override
    public Class<? extends Activity> getLaunchActivity() {
        return WelcomeActivity.class;
    }

    @Override
    public void onEnterForeground() {
        Log.d(TAG, "从后台回到前台");
        if (mainProcess) {
            SignInTracker.getInstance().onForeground(this);
        }
    }

    @Override
    public void onEnterBackground() {
        Log.d(TAG, "退到后台");
        if (mainProcess) {
            SignInTracker.getInstance().onBackground(this);
        }
    }

    /**
     * Marks the launch as done, so BaseActivity screens open instead of going back to the launch
     * screen.
     */
    public void prepare() {
        markLaunched();
    }

    public void runIfLicensed(Runnable callback) {
        try {
            // Any exception from verification, or from the callback itself, lands in the catch and
            // shows the license toast.
            LicenseManager.verifyLicenseResponse(getPublicKey());

            callback.run();
        } catch (Exception e) {
            Toast.makeText(this, "check license failed. please get app from Google Play Store.", Toast.LENGTH_LONG).show();
        }
    }

    public void runIfPro(Runnable callback) {
        if (!isPro()) {
            Toast.makeText(this, "only pro version available", Toast.LENGTH_LONG).show();
            return;
        }

        runIfLicensed(callback);
    }

    public String getPublicKey() {
        // The key depends on the same package-name check as isPro, so pro and standard builds
        // verify against different keys.
        if (isPro()) {
            return "YOUR_PRO_LICENSE_PUBLIC_KEY";
        }
        return "YOUR_LICENSE_PUBLIC_KEY";
    }

    public boolean isPro() {
        // Pro status depends only on an exact match of the package name.
        return getPackageName().equals("com.valretro.vfat.pro");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        String processName = AndroidUtils.getProcessName(context, Process.myPid());
        if (!StringUtils.isEmpty(processName)) {
            // Secondary processes are named "<package>:<suffix>", so "app.pkg:remote" gives false,
            // while "app.pkg" keeps true.
            mainProcess = !processName.contains(getPackageName() + ":");
        }

        // Runs before the main-process check, so every process initialises the ad-block rules.
        AdblockRule.init(context);

        if (mainProcess) {

            NotificationUtils.deleteChannelsExcept(context, new String[]{
                    "DownloadService",
                    "DownloadContent",
                    "DownloadComplete",
                    "Push Message"
            });

            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(this, "qrcode");
            shortcutBuilder.setShortLabel("Scan QRCode");
            shortcutBuilder.setIcon(Icon.createWithResource(this, IconRes.qrcodeIcon));
            Intent shortcutIntent = new Intent(this, WelcomeActivity.class);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent.putExtra(LaunchParam.Intent_Name, LaunchParam.getOpenShortCut(LaunchParam.ShortCut_Type_QRCode, 0L));
            shortcutBuilder.setIntent(shortcutIntent);
            // setDynamicShortcuts replaces the whole dynamic shortcut set, so after each start the
            // "qrcode" shortcut is the only one. It opens WelcomeActivity with NEW_TASK and
            // CLEAR_TOP, and its launch parameter marks it as a QR-code shortcut.
            shortcutManager.setDynamicShortcuts(Arrays.asList(shortcutBuilder.build()));

            // The token arrives asynchronously after onCreate returns; both success and failure
            // are only logged.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.d("d", "推送服务token生成失败: " + task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();


                    Log.d("d", "推送服务token生成: " + token);
                }
            });
        }
    }
}
