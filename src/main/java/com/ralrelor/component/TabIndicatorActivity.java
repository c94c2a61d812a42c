/*
 * Shows a full-screen tab switcher driven by a callback that is handed over through a static
 * field. Rows come from the callback as JSON objects with "tabId" and "isCurrent", and they are
 * laid out from the bottom. Choosing a row, opening a new tab, or closing all tabs first finishes
 * the activity and then reports to the callback. Closing one row, by its button or by a swipe,
 * asks the callback for the next tab id, removes the row and moves the highlight. The list closes
 * itself once it is empty.
 */
package com.ralrelor.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.view.JRecyclerView;

import app.browser.MainActivity2;
import res.AnimRes;
import app.res2.IconRes;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.util.StringUtils;

public final class TabIndicatorActivity extends MainActivity2{

	public interface TabIndicatorCallback{
		JSONArray getTabList();
		void onTabChosen(String tabId);
		void openNewTab(boolean inPrivateMode);
		void closeAllTabs();
		String getNextTabId(String tabId);
	}
	/**
	 * The field is static so the callback can pass from the caller to the new activity instance. A
	 * second startWithCallback replaces it, and onDestroy clears it.
	 */
	private static TabIndicatorCallback tabCallback;

	private JRecyclerView tabList;

	/**
	 * This must be used instead of a plain startActivity; without a callback, onCreate finishes at
	 * once.
	 */
	public static void startWithCallback(Context context, TabIndicatorCallback callback){
		tabCallback = callback;
		context.startActivity(new Intent(context, TabIndicatorActivity.class));
	}

	@Override
	public void finish(){
		super.finish();
		// Because this override runs on every exit path, each close plays the slide-down
		// animation.
		overridePendingTransition(AnimRes.stay, AnimRes.slideOutBottom);
	}

	public void newTab(View view) {
		// finish only schedules the close, and onDestroy has not cleared tabCallback yet, so the
		// callback is still reachable here.
		finish();
		if (tabCallback != null){
			// An incognito tab opens only when the tapped view is the incognito button; any other
			// view opens a normal tab.
			tabCallback.openNewTab(ViewIds.incognitoTabButton == view.getId());
		}
	}

	public void closeAll(View view){
		finish();
		if (tabCallback != null){
			tabCallback.closeAllTabs();
		}
	}

	@Override
	public void back(View view){ finish(); }

	private void loadTabs(){
		// Rows marked "isCurrent" get the active background key before binding. The adapter is
		// emptied first, so repeated loads do not duplicate rows.
		JSONArray dataList = tabCallback.getTabList();

		for (int p = 0; p < dataList.size(); p++){
			JSONObject tabData = dataList.getJSONObject(p);
			if (tabData.getBooleanValue("isCurrent")){
				tabData.put("background", IconRes.activeBackground);
			}
		}

		tabList.getAdapter().clearItems(false);
		tabList.addItems(dataList, LayoutIds.tabItemLayout, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.tabIndicatorLayout);

		overridePendingTransition(AnimRes.slideInBottom,AnimRes.stay);

		if (tabCallback == null) { finish(); return; }

		tabList = findViewById(ViewIds.listView);
		tabList.setOnListClickListener(new JRecyclerView.ItemClickListener(){
			@Override
			public void onItemClick(View view, JSONObject data, int position) {
				finish();
				if (tabCallback != null) tabCallback.onTabChosen(data.getString("tabId"));
			}
			@Override public void onPartClick(View view, JSONObject data, int position) {
				if (view.getId() == ViewIds.rowCloseButton){
					closeTab(data.getString("tabId"));
				}
			}
		});

		LinearLayoutManager layoutManager = ((LinearLayoutManager) tabList.getLayoutManager());
		layoutManager.setStackFromEnd(true);

		// Drag flags are 0, so only left and right swipes act, and onMove is never reached. A
		// swipe past 20% of the row closes the tab, and animations take 100 ms.
		new ItemTouchHelper(new ItemTouchHelper.Callback(){
			@Override
			public long getAnimationDuration(@NonNull RecyclerView recyclerView, int animationType, float animateDx, float animateDy){
				return 100;
			}
			@Override public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder){
				return 0.2f;
			}
			@Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return true;
			}
			@Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				// The tab id is read from the swiped adapter position before closeTab removes that
				// row.
				int removePosition = viewHolder.getAdapterPosition();
				JRecyclerView.RecyclerItem deletedItem = (JRecyclerView.RecyclerItem) tabList.getAdapter().getItems().get(removePosition);
				String deleteTabId = deletedItem.data.getString("tabId");
				closeTabBridge(TabIndicatorActivity.this, deleteTabId);
			}
			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
			}
		}).attachToRecyclerView(tabList);

		loadTabs();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clearing the static field releases the caller's callback once the switcher is gone.
		tabCallback = null;
	}

	static void closeTabBridge(TabIndicatorActivity caller, String closeTabId){
		caller.closeTab(closeTabId);
	}

	/**
	 * Without a callback, the switcher just finishes. Only the first row whose id matches is
	 * removed.
	 */
	private void closeTab(String closeTabId){
		if (tabCallback == null) { finish(); return; }

		// The next id is asked for before the row is removed.
		String activeTabId = tabCallback.getNextTabId(closeTabId);

		// 先删除元素
		for (int p = 0; p < tabList.getAdapter().getItems().size(); p++){
			JSONObject tabData = ((JRecyclerView.RecyclerItem) tabList.getAdapter().getItems().get(p)).data;
			String tabId = tabData.getString("tabId");
			if (closeTabId.equals(tabId)){
				tabList.getAdapter().removeItem(p, true);
				break;
			}
		}

		// 所有元素都被删除了
		if (tabList.getAdapter().isEmpty()){
			finish();
			return;
		}

		// 移动活动tab
		if (!StringUtils.isEmpty(activeTabId)){
			for (int p = 0; p < tabList.getAdapter().getItems().size(); p++){
				JSONObject tabData = ((JRecyclerView.RecyclerItem) tabList.getAdapter().getItems().get(p)).data;
				String tabId = tabData.getString("tabId");
				boolean isCurrent = tabData.getBooleanValue("isCurrent");

				if (tabId.equals(activeTabId) && !isCurrent){
					tabData.put("isCurrent", true);
					tabData.put("background", IconRes.activeBackground); // 背景
					tabList.getAdapter().notifyItemChanged(p);
				} else if (isCurrent && !tabId.equals(activeTabId)){
					tabData.put("isCurrent", false);
					tabData.put("background", null); // 背景
					tabList.getAdapter().notifyItemChanged(p);
				}
			}
		}
	}

}
