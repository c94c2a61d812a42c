/*
 * Hosts the browser's tabs as full-size child views of this RelativeLayout and shows at most one
 * of them: the TabContainer whose tabId equals currTabId. init must be called first, because it
 * stores the BrowserListener and builds the TabListener that every new tab receives. Creating,
 * closing and choosing tabs all end in setCurrTab. That method shows the chosen tab, hides the
 * rest, refreshes the tab count on the current tab and reports the selection. openTabIndicator
 * gives a tab switcher screen a callback that lists, opens, closes and selects tabs through these
 * same methods.
 */
package com.ralrelor.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralrelor.component.TabIndicatorActivity;

import java.util.LinkedList;
import java.util.List;

public final class Browser extends RelativeLayout {
    private FrameLayout fullscreenContainer;
    private BrowserListener listener;
    private TabContainer.TabListener tabCallback;

    /**
     * Tabs in creation order. Each tab is also a child view stacked over the others, so list order
     * and visibility are kept in step only by setCurrTab.
     */
    private final List<TabContainer> tabs = new LinkedList<>();
    /**
     * Id of the shown tab. It may be null, and it may name no tab at all, in which case getCurrTab
     * returns null.
     */
    private String currTabId;

    public static boolean adBlockEnabled;
    public static boolean nightMode;

    public Browser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 新建TAB
     * @param tabCntOnly        只更新显示页签数量，不切换到新页签
     * @param incognito         无痕页签？
     * @return 新建的页签
     */
    public TabContainer addTab(boolean tabCntOnly, boolean incognito) {
        // Requires init to have run, since tabCallback here and listener below are read without
        // checks.
        TabContainer tab = new TabContainer(this, incognito, tabCallback);
        // Hidden before it is attached so it does not cover the current tab; setCurrTab reveals it
        // once it is selected.
        tab.hide();
        addView(tab, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        tabs.add(tab);
        listener.onTabCreated(tab);

        // With tabCntOnly a current tab must already exist, because only its counter is refreshed.
        // Otherwise the new tab becomes current, which also refreshes the count and fires
        // onTabSelected.
        if (tabCntOnly)
            getCurrTab().setTabCount(tabs.size());
        else
            setCurrTab(tab.tabId);
        return tab;
    }

    public void closeAllTabs() {
        // Every tab is closed and reported before the list is cleared. setCurrTab(null) then fires
        // onTabSelected with null.
        for (TabContainer tab : tabs) {
            tab.closeAll();
            listener.onTabClosed(tab);
        }
        tabs.clear();
        setCurrTab(null);
    }

    // 关闭某个页签
    public void closeTab(String tabId) {
        // 从列表里删除该TAB
        TabContainer delTab = null;
        // When the loop stops, i is the removed tab's old index, which after removal is the index
        // of its right-hand neighbour.
        int i = 0;
        for (TabContainer tabContainer : tabs) {
            if (tabContainer.tabId.equals(tabId)) {
                delTab = tabContainer;
                delTab.closeAll();
                // Breaking right after remove(i) stops the for-each iterator from stepping over
                // the changed LinkedList, which would throw ConcurrentModificationException.
                tabs.remove(i);
                break;
            }
            ++i;
        }

        // 通知监听器
        if (delTab != null) listener.onTabClosed(delTab);

        // 处理当前页签切换
        if (!tabs.isEmpty()) {
            // 切换当前页签
            String newTabId = currTabId;
            // Closing the current tab selects its right-hand neighbour. For tabs A,B,C with B
            // current, closing B gives i=1 and the list A,C, so C is selected. Closing a tab that
            // is not current reselects the same id, which refreshes the count.
            if (tabId.equals(currTabId)) {
                // 边界处理
                if (tabs.size() == i) {
                    // The closed tab was the last one. Closing current C in A,B,C gives i=2 with
                    // two tabs left, so B is selected and the return below skips the second
                    // setCurrTab.
                    setCurrTab(tabs.get(tabs.size() - 1).tabId);
                }

                if (tabs.size() <= i) {
                    return;
                }
                newTabId = tabs.get(i).tabId;
            }

            setCurrTab(newTabId);
        } else {
            setCurrTab(null);
        }
    }
    public void closeCurrentTab() {
        TabContainer tab = getCurrTab();
        // The whole tab is closed only when closeCurrentPage returns true.
        if (tab != null && tab.closeCurrentPage()) {
            closeTab(tab.tabId);
        }
    }

    /**
     * Must run before any tab is added. The wrapper built here forwards each tab's update and
     * title events to the BrowserListener.
     */
    public void init(FrameLayout fullscreenContainer, BrowserListener listener) {
        // 保存成员变量
        this.fullscreenContainer = fullscreenContainer;
        this.listener = listener;

        // 保存回调，用于初始化更多的Tab
        tabCallback = new TabContainer.TabListener() {
            @Override
            public void onTabUpdated(TabContainer tab) { listener.onTabUpdated(tab); }
            @Override
            public void onTitleChanged(TabContainer tab) {
                listener.onTabTitleChanged(tab);
            }
        };
    }

    public TabContainer getCurrTab() {
        for (TabContainer tab : tabs) {
            if (tab.tabId.equals(currTabId)) {
                return tab;
            }
        }
        return null;
    }

    protected FrameLayout getFullscreenContainer() {
        return fullscreenContainer;
    }

    public List<TabContainer> getTabList() { return tabs; }

    /**
     * Back counts as possible whenever there are several tabs or several pages. Only a single tab
     * holding a single page defers to its WebView history, and a null WebView there means false.
     */
    public boolean canGoBack() {
        if (tabs.isEmpty()) {
            return false;
        }

        // 1个页签的特殊处理
        if (tabs.size() == 1) {
            TabContainer tab = tabs.get(0);
            if (tab.pages.size() == 1) {
                WebView currWebView = tab.pages.get(0).getWebView();
                if (currWebView == null) return false;

                return currWebView.canGoBack();
            }
        }
        return true;
    }
    public void pauseAll() {
        for (TabContainer tab : tabs) {
            tab.pauseAll();
        }
    }

    public void resumeCurrTab() {
        TabContainer tab = getCurrTab();
        if (tab != null) tab.resumeCurrent();
    }
    /**
     * With no current tab, a new selected non-incognito tab is created to hold the URL.
     */
    public void loadUrl(String url) {
        TabContainer tab = getCurrTab();
        if (tab == null) {
            tab = addTab(false, false);
        }
        tab.openUrl(url);
    }

    // Tab指示器
    public void openTabIndicator() {
        // Without tabs the switcher is not opened.
        if (tabs.isEmpty()) {
            return;
        }
        TabIndicatorActivity.startWithCallback(getContext(), new TabIndicatorActivity.TabIndicatorCallback() {
            @Override
            public void openNewTab(boolean incognito) {
                TabContainer tab = addTab(false, incognito);
                tab.openUrl("ralrelor://tab/home");

                Context context = Browser.this.getContext();
                Toast.makeText(context, incognito
                    ? "new incognito tab created"
                    : "new tab created"
                , Toast.LENGTH_SHORT).show();
            }

            @Override
            public void closeAllTabs() {
                Browser.this.closeAllTabs();
            }

            @Override
            public JSONArray getTabList() {
                // Each entry holds tabId, title, url, icon and isCurrent, where isCurrent is an
                // identity check against the current tab. Tabs with no current page are left out.
                TabContainer tabContainer = Browser.this.getCurrTab();
                JSONArray tabs = new JSONArray();
                for (TabContainer tab2 : Browser.this.tabs) {
                    BrowserPage page = tab2.getCurrPage();
                    if (page == null) {
                        continue;
                    }

                    JSONObject tabInfo = new JSONObject();
                    tabInfo.put("tabId", tab2.tabId);
                    tabInfo.put("title", page.getTitle());
                    tabInfo.put("url", page.getUrl());
                    tabInfo.put("icon", page.getFavicon());
                    tabInfo.put("isCurrent", tab2 == tabContainer);
                    tabs.add(tabInfo);
                }
                return tabs;
            }

            @Override
            public String getNextTabId(String closedTabId) {
                // Closing goes through closeTab, so the returned id is the tab it selected, or
                // null once no tabs remain.
                Browser.this.closeTab(closedTabId);
                TabContainer tabContainer = Browser.this.getCurrTab();
                return tabContainer != null ? tabContainer.tabId : null;
            }

            @Override
            public void onTabChosen(String tabId) {
                Browser.this.setCurrTab(tabId);
            }
        });
    }

    // 设置当前页签
    public void setCurrTab(String currTabId) {
        // An empty list forces null whatever id was requested.
        if (tabs.isEmpty()) {
            currTabId = null;
        } else {
            // Every tab except the match is hidden. An id that matches nothing hides all of them
            // and leaves getCurrTab returning null.
            for (TabContainer tab : tabs) {
                if (tab.tabId.equals(currTabId)) {
                    tab.show();
                } else {
                    tab.hide();
                }
            }
        }

        this.currTabId = currTabId;

        // 更新页签显示数量
        TabContainer currTab = getCurrTab();
        // The count is shown on the current tab's view. onTabSelected fires afterwards even when
        // currTab is null.
        if (currTab != null) {
            currTab.setTabCount(tabs.size());
        }

        // 通知页签选中事件
        listener.onTabSelected(currTab);
    }

    /**
     * Receives tab lifecycle events; onTabUpdated and onTabTitleChanged arrive through the wrapper
     * built in init.
     */
    public interface BrowserListener {
        void onTabUpdated(TabContainer tabContainer);

        void onTabTitleChanged(TabContainer tab);

        void onTabSelected(TabContainer tabContainer);

        void onTabClosed(TabContainer tabContainer);

        void onTabCreated(TabContainer tab);
    }
}
