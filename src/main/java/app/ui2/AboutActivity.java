/*
 * Shows an about screen with the app's version name, contact address, CPU ABI and device make,
 * model and Android release. Two actions work off the same values: feedback opens an email
 * prefilled with build and CPU details, and share sends the store link as text. The launch method
 * starts the screen through an intent from ActivityProxy.createIntent.
 */
package app.ui2;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.signin.ScriptManager;
import app.util.AndroidUtils;
import app.util.AppInfo;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valretro.common.proxy.ActivityProxy;

public final class AboutActivity extends ProxyActivity {
    public static void launch(Context context) {
        context.startActivity(ActivityProxy.createIntent(context, AboutActivity.class));
    }

    /**
     * Builds the feedback body from the package name, numeric version code, version name and CPU
     * ABI, so each message names the exact build it came from. The recipient is the contact
     * address from ScriptManager, the same one the screen shows. The View argument is not read.
     */
    public void feedback(View view) {
        String packageName = getContext().getPackageName();
        String versionCode = String.valueOf(AppInfo.getVersionCode(getContext()));
        String versionName = AppInfo.getVersionName(getContext());
        String cpuInfo = AndroidUtils.getCpuAbi();
        AndroidUtils.sendEmail(getActivity(), ScriptManager.getContactEmail(getContext()), "Ralrelor Browser Feedback", "write your feedback here\n\n\n\n\nPackage: " + packageName + "\nVersionCode: " + versionCode + "\nVersionName: " + versionName + "\nCPU: " + cpuInfo);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityAbout);
        // The version name gets a "V" prefix, so a version name of 2.1 shows as V2.1.
        getView(ViewIds.versionText, TextView.class).setText("V" + AppInfo.getVersionName(getContext()));
        getView(ViewIds.emailText, TextView.class).setText(ScriptManager.getContactEmail(getContext()));
        getView(ViewIds.cpuText, TextView.class).setText(AndroidUtils.getCpuAbi());
        // Manufacturer is upper-cased and joined with model and release; manufacturer "acme",
        // model "X1" and release "12" show as ACME X1 Android 12.
        getView(ViewIds.deviceInfoText, TextView.class).setText(Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
    }

    public void share(View view) {
        AndroidUtils.shareText(getActivity(), "Share Ralrelor", ScriptManager.getStoreUrl(getContext()));
    }
}
