/*
 * Gives tablets their own version of the main screen with a separate layout. Browser tabs are
 * mirrored in a Material TabLayout, and each entry's tag holds its TabContainer. The same snapshot
 * saving runs on tab create, update and close. initBrowser also turns on Browser.nightMode, shows
 * the upgrade button only to non-pro users, and adds a long-press menu on the new-tab button for
 * normal or incognito tabs.
 */
package com.ralrelor.component;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ralrelor.browser.Browser;
import com.ralrelor.browser.TabContainer;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.browser.VfatApplication;
import app.ui2.UpgradeActivity;
import app.util.DialogHelper;
import app.util.StringUtils;

public final class TabletActivity extends MainActivity{

	private TabLayout tabLayout;

	@Override
	protected int getLayoutResId() {
		return LayoutIds.tabletLayout;
	}

	@Override
	protected void initBrowser(){
		// tabLayout must be assigned before browser.init, because every listener method below
		// reads it.
		tabLayout = findViewAs(ViewIds.tabLayout, TabLayout.class);
		Browser.nightMode = true;

		browser.init(findViewAs(ViewIds.tabContainer, FrameLayout.class), new Browser.BrowserListener(){
			@Override
			public void onTabUpdated(TabContainer tab){
				// Reuses the title handler so the tab's title is refreshed before the snapshot is
				// saved.
				onTabTitleChanged(tab); // 更新标题
				saveTabsSnapshot();
			}
			@Override
			public void onTabTitleChanged(TabContainer tab){
				// Nothing happens when the TabContainer has no matching entry in the strip.
				TabLayout.Tab tabView = findTab(tab);
				if (tabView != null) {
					TextView tabTitle = tabView.getCustomView().findViewById(ViewIds.tabTitle);
					tabTitle.setText(tab.getTitle());
				}
			}
			@Override
			public void onTabSelected(TabContainer tab){
				if (tab != null) tabLayout.selectTab(findTab(tab));
			}
			@Override
			public void onTabClosed(TabContainer tab){
				tabLayout.removeTab(findTab(tab));
				saveTabsSnapshot();
			}
			@Override
			public void onTabCreated(TabContainer tab){
				// The entry view and its close button both hold the TabContainer as their tag.
				// Tapping the entry selects that tab in the browser, and tapping close asks the
				// browser to close it, both by tab id.
				View tabView = LayoutInflater.from(TabletActivity.this).inflate(LayoutIds.tabViewLayout, null);
				tabView.setTag(tab);

				tabView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						TabContainer tabItem = (TabContainer) v.getTag();
						browser.setCurrTab(tabItem.getTabId());
					}
				});
				TextView tabTitle = tabView.findViewById(ViewIds.tabTitle);
				tabTitle.setText(tab.getTitle());
				View closeButton = tabView.findViewById(ViewIds.tabCloseButton);
				closeButton.setTag(tab);
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TabContainer dataTab = (TabContainer) view.getTag();
						browser.closeTab(dataTab.getTabId());
					}
				});
				// The TabLayout.Tab is tagged with the same TabContainer so findTab can match it
				// later.
				tabLayout.addTab(tabLayout.newTab().setCustomView(tabView).setTag(tab));
				saveTabsSnapshot();
			}
		});

		// 升级按钮
		findViewById(ViewIds.upgradeButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				UpgradeActivity.launch(view.getContext());
			}
		});
		// The upgrade button is hidden for pro users and shown otherwise.
		findViewById(ViewIds.upgradeButton).setVisibility(VfatApplication.getInstance(this).isPro() ? View.GONE : View.VISIBLE);

		// 新标签按钮
		findView(ViewIds.newTabButton).setOnLongClickListener(new View.OnLongClickListener() {
			private void openNewTab(View view){ TabletActivity.this.newTab(view); }
			private void openIncognitoTab(View view){ TabletActivity.this.newIncognitoTab(view); }
			@Override
			public boolean onLongClick(View v){
				DialogHelper.PopupMenuBuilder builder = DialogHelper.popupMenu(TabletActivity.this, v);
				builder.addItem("New Tab", () -> openNewTab(v));
				builder.addItem("New Incognito Tab", () -> openIncognitoTab(v));
				builder.show();
				return false;
			}
		});
	}

	/**
	 * Scans the strip in order, comparing tab ids with a null-tolerant equality. It returns the
	 * first match, or null when no entry matches.
	 */
	private TabLayout.Tab findTab(TabContainer tab){
		for (int p = 0; p < tabLayout.getTabCount(); p++){
			TabContainer item = (TabContainer) tabLayout.getTabAt(p).getTag();
			if (StringUtils.equalsNullable(item.getTabId(), tab.getTabId())){
				return tabLayout.getTabAt(p);
			}
		}
		return null;
	}

}
