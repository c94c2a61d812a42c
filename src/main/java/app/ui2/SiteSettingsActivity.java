/*
 * Lists every host that SiteSetting stores, with its two flags spelled out, and on a tap opens a
 * popup menu that flips either flag or, after a confirm, deletes the host's settings. The flags in
 * each row are captured when the list is built. Each menu action writes through SiteSetting and
 * then rebuilds the whole list from storage, so no row keeps a value from before the change.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JListView;
import com.ralrelor.entity.SiteSetting;

import java.util.List;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.DialogHelper;

/**
 * Lists the sites that have their own settings (opening apps and opening tabs blocked or allowed,
 * as the browser's site dialog and the open-app question store them); a tap changes or deletes
 * them.
 */
public final class SiteSettingsActivity extends ProxyActivity {

    private JListView siteList;

    public static void launch(Context context) {
        context.startActivity(ActivityProxy.createIntent(context, SiteSettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activitySiteSettings);
        siteList = getView(ViewIds.listView, JListView.class);
        siteList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                String host = data.getString("host");
                // These are the values from when the list was loaded; both the menu labels and the
                // values written come from them.
                boolean blockOpenApp = data.getBooleanValue("blockOpenApp");
                boolean blockOpenTab = data.getBooleanValue("blockOpenTab");
                DialogHelper.PopupMenuBuilder menu = DialogHelper.popupMenu(getActivity(), view);
                // The label offers the opposite of the current state: a blocked host shows "Allow
                // Opening Apps", and choosing it stores false.
                menu.addItem(blockOpenApp ? "Allow Opening Apps" : "Block Opening Apps", () -> {
                    SiteSetting.setBlockOpenApp(host, !blockOpenApp);
                    loadSettings();
                });
                menu.addItem(blockOpenTab ? "Allow Opening Tabs" : "Block Opening Tabs", () -> {
                    SiteSetting.setBlockOpenTab(host, !blockOpenTab);
                    loadSettings();
                });
                // A declined confirm changes nothing and leaves the list as it is.
                menu.addItem("Delete", () -> DialogHelper.showConfirm(getActivity(), "Delete the settings of " + host + "?", ok -> {
                    if (ok) {
                        SiteSetting.delete(host);
                        loadSettings();
                    }
                }));
                menu.show();
            }
        });
        loadSettings();
    }

    private void loadSettings() {
        siteList.getAdapter().clear(false);
        List<SiteSetting> settings = SiteSetting.getList();
        for (SiteSetting setting : settings) {
            JSONObject item = new JSONObject();
            item.put("host", setting.host);
            // The flags are read per host through canBlockOpenApp and canBlockOpenTab, the same
            // calls the site dialog uses, not from fields of the setting.
            item.put("blockOpenApp", SiteSetting.canBlockOpenApp(setting.host));
            item.put("blockOpenTab", SiteSetting.canBlockOpenTab(setting.host));
            // The text is derived from the flag just put in the item: true gives "Opening apps:
            // blocked".
            item.put("openApp", "Opening apps: " + (item.getBooleanValue("blockOpenApp") ? "blocked" : "allowed"));
            item.put("openTab", "Opening tabs: " + (item.getBooleanValue("blockOpenTab") ? "blocked" : "allowed"));
            siteList.addItem(item, LayoutIds.itemSiteSetting, false);
        }
        // The empty view shows only when no host has settings.
        getView(ViewIds.emptyView).setVisibility(settings.isEmpty() ? View.VISIBLE : View.GONE);
        siteList.getAdapter().notifyDataSetChanged();
    }
}
