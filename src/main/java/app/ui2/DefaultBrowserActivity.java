/*
 * Helps make this app the default browser. Each resume asks the package manager which package
 * answers a browsable http VIEW intent, then picks one of three states. If this app answers, the
 * screen closes; if nobody does, the no-default panel shows; otherwise the default panel shows
 * with a way to clear that choice. setDefault fires the same intent so the user can pick.
 */
package app.ui2;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.AndroidUtils;
import app.util.StringUtils;
import app.util.UriUtil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;

import com.valretro.common.proxy.ActivityProxy;

import java.util.List;

public final class DefaultBrowserActivity extends ProxyActivity {
  /**
   * With package "x.other" as default, the default panel shows. With null, the no-default panel
   * shows. With this app's own package, the screen finishes.
   */
  private void refreshDefaultState() {
    String defaultPackage = getDefaultBrowserPackage(getContext());
    // This runs from onResume, so returning from system settings or the chooser checks the state
    // again.
    if (getContext().getPackageName().equals(defaultPackage)) {
      finish();
      return;
    }
    if (StringUtils.isEmpty(defaultPackage)) {
      getView(ViewIds.defaultBrowserPanel).setVisibility(View.GONE);
      getView(ViewIds.noDefaultBrowserPanel).setVisibility(View.VISIBLE);
      return;
    }
    getView(ViewIds.defaultBrowserPanel).setVisibility(View.VISIBLE);
    getView(ViewIds.noDefaultBrowserPanel).setVisibility(View.GONE);
  }

  /**
   * Resolves a browsable VIEW intent for an http URL to the browser the user made the default;
   * with none chosen the system's chooser ("android") answers, which gives null.
   */
  public static String getDefaultBrowserPackage(Context context) {

    PackageManager packageManager = context.getPackageManager();
    Intent filter = new Intent();
    filter.setAction(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    // setDefault uses the same URI, so both ask the system the same question.
    filter.setData(UriUtil.parseUri("http://ralrelor/default"));
    ResolveInfo resolveInfo = packageManager.resolveActivity(filter, PackageManager.MATCH_DEFAULT_ONLY);
    // A null resolveInfo, a null activityInfo or an "android" answer all count as no default and
    // give null.
    if (resolveInfo != null && resolveInfo.activityInfo != null && !"android".equals(resolveInfo.activityInfo.packageName)) {
      return resolveInfo.activityInfo.packageName;
    }
    return null;
  }

  public static void launch(Context context) {
    context.startActivity(ActivityProxy.createIntent(context, DefaultBrowserActivity.class));
  }

  public void clearDefault(View view) {
    // Passes the package found right now, so the browser cleared is whichever one is default at
    // the time of the tap.
    AndroidUtils.clearDefaultBrowser(getContext(), getDefaultBrowserPackage(getContext()));
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(LayoutIds.activityDefaultBrowser);
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshDefaultState();
  }

  /**
   * With no default set, Android shows its chooser for this intent, where the user can pick this
   * app. onResume then rechecks the state.
   */
  public void setDefault(View view) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    intent.setData(UriUtil.parseUri("http://ralrelor/default"));
    getActivity().startActivity(intent);
  }
}
