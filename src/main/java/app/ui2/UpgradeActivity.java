/*
 * Shows an upgrade screen whose button, goToPlay, opens the app store page for a fixed package
 * name.
 */
package app.ui2;

import app.res2.LayoutIds;
import app.signin.ProxyActivity;
import app.util.AndroidUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valretro.common.proxy.ActivityProxy;

public final class UpgradeActivity extends ProxyActivity {
  public static void launch(Context context) {
    context.startActivity(ActivityProxy.createIntent(context, UpgradeActivity.class));
  }

  public void goToPlay(View view) {
    // The package name is fixed here and does not depend on the running app.
    AndroidUtils.openAppStore(getContext(), "com.valretro.vfat.pro");
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(LayoutIds.activityUpgrade);
  }
}
