/*
 * Builds the home screen shown inside a tab. It fills one JListView with a header row, a row of
 * module slots, an "add" row and one row per saved quick-access entry. Taps on those rows go to
 * dialogs, activities or URL loading. getData rebuilds the whole list from stored data; it runs
 * from the constructor, after each quick-access or search-engine edit, and on resume. Rows are
 * JSONObjects whose keys (isModule, action_N, id, title, url) link the rows built in getData to
 * the click handlers.
 */
package com.ralrelor.browser;

import app.signin.AdBlockSettings;
import app.signin.ScriptManager;
import app.ui2.SettingsActivity;
import app.res2.IconRes;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.ui2.DownloadListActivity;
import app.ui2.FileBrowserActivity;
import ui.UrlInputDialog;
import app.util.AndroidUtils;
import app.util.DialogHelper;
import app.util.DialogHelper.TextInputCallback;
import app.util.StringUtils;
import app.browser.VfatApplication;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.webview.CommonWebView;
import com.valretro.juicer.view.JListView;
import com.ralrelor.component.MainActivity;
import com.ralrelor.entity.QuickAccess;
import com.ralrelor.entity.SearchEngine;

import java.util.List;

/**
 * Sits in a tab's page list like a web page. getWebView returns null, loading, reload, pause and
 * destroy do nothing, and its title, URL and favicon are fixed values.
 */
public class HomePage extends BrowserPage {

    /**
     * Holds the header, module row, add row and quick-access rows, in that order; getData clears
     * and rebuilds it.
     */
    private JListView list;
    /**
     * Shows the number of open tabs, not a page title.
     */
    private TextView title;

    public HomePage(TabContainer tab) {
        super(tab, null);
        View homeView = LayoutInflater.from(tab.getContext()).inflate(LayoutIds.homeLayout, null);
        addView(homeView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // On tablets the mode banner is hidden; getData uses the same check to pick landscape row
        // layouts.
        if (AdBlockSettings.isTablet(getContext())) {
            View modeBar = homeView.findViewById(ViewIds.modeBanner);
            modeBar.setVisibility(GONE);
        }
        title = homeView.findViewById(ViewIds.titleView);
        list = homeView.findViewById(ViewIds.listView);
        // The adapter passes the tapped view and its row's JSONObject; each handler switches on
        // the tapped view's id.
        list.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onViewClick(View v, JSONObject dataItem, int position) {
                if (v.getId() == ViewIds.addQuickAccessButton) {
                    // The entered URL is opened through openUrlInHome, so it replaces this home
                    // page as described there.
                    UrlInputDialog.show(activity, null, tab.isIncognito(), url -> {
                        openUrlFromInput(url);
                    });
                } else if (v.getId() == ViewIds.searchEngineButton) {
                    List<SearchEngine> searchEngineList = SearchEngine.getList();
                    // Titles are copied in list order, so the chosen index is also an index into
                    // searchEngineList, which setSearchEngine uses.
                    String[] items = new String[searchEngineList.size()];
                    for (int i = 0; i < items.length; i++) items[i] = searchEngineList.get(i).title;
                    DialogHelper.showSingleChoice((Activity) getContext(), "Select Search Engine", items, which -> {
                        setSearchEngine(searchEngineList, which);
                    });
                } else if (v.getId() == ViewIds.settingsButton) {
                    SettingsActivity.start(activity);
                } else if (v.getId() == ViewIds.openDownloadsButton) {
                    FileBrowserActivity.launch(activity);
                } else if (v.getId() == ViewIds.moreModulesButton) {
                    // Extra modules come from the script-managed key "homeMoreModuleArray";
                    // getData reads the same key to set hasMore.
                    JSONArray moreModuleArray = ScriptManager.getJsonArray(activity, "homeMoreModuleArray");
                    app.signin.DialogHelper.showModuleDialog(tab, moreModuleArray);
                } else if (dataItem.getBooleanValue("isModule")) {
                    // the tapped slot picks which module action runs
                    int id = -1;
                    if(v.getId()==ViewIds.moduleSlot0) id = 0;
                    if(v.getId()==ViewIds.moduleSlot1) id = 1;
                    if(v.getId()==ViewIds.moduleSlot2) id = 2;
                    if(v.getId()==ViewIds.moduleSlot3) id = 3;
                    // getData stores slot i's action under "action_i", so a tap on slot 2 reads
                    // "action_2". A value that StringUtils.isHttpUrl accepts is opened in this
                    // tab. Any other non-empty value is loaded as a class name and started as an
                    // activity. If that lookup or start throws, only the stack trace is printed.
                    String action = dataItem.getString("action_" + id);
                    if (!StringUtils.isEmpty(action)) {
                        if (StringUtils.isHttpUrl(action)) {
                            tab.openUrl(action);
                        } else {
                            try {
                                Class<?> thisClass = Class.forName(action);
                                Intent intent = new Intent(activity, thisClass);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void onItemClick(View v, JSONObject dataItem, int position) {
                // A tap on a quick-access row's menu button opens that row's stored "url".
                if (v.getId() == ViewIds.itemMenuButton) {
                    openUrl(HomePage.this, dataItem.getString("url"));
                }
            }

            @Override
            public void onItemLongClick(View v, JSONObject dataItem, int position) {
                if (v.getId() == ViewIds.itemMenuButton) {
                    // The three labels map to indexes 0, 1 and 2 in handleMenuChoice.
                    String[] items = new String[]{"Rename", "Edit URL", "Delete"};
                    DialogHelper.showSingleChoice(activity, "Select", items, which -> {
                        handleMenuChoice(dataItem, which);
                    });
                }
            }

            // Each branch writes through QuickAccess using the row's "id" and then rebuilds the
            // list with refresh. If a text dialog returns isOk false, nothing is stored. Any index
            // other than 0 to 2 does nothing.
            private void handleMenuChoice(JSONObject dataItem, Integer which) {
                switch (which) {
                    case 0:
                        DialogHelper.showTextInput(activity, "title", dataItem.getString("title"), new TextInputCallback() {
                            @Override
                            public void onResult(boolean isOk, String newTitle) {
                                if (isOk) {
                                    QuickAccess.rename(dataItem.getLongValue("id"), newTitle);
                                    refresh(HomePage.this);
                                }
                            }
                        });
                        break;
                    case 1:
                        DialogHelper.showTextInput(activity, "url", dataItem.getString("url"), new TextInputCallback() {
                            @Override
                            public void onResult(boolean isOk, String newUrl) {
                                if (isOk) {
                                    QuickAccess.updateUrl(dataItem.getLongValue("id"), newUrl);
                                    refresh(HomePage.this);
                                }
                            }
                        });
                        break;
                    case 2:
                        // Delete runs at once, with no confirmation step.
                        QuickAccess.deleteQuickAccess(dataItem.getLongValue("id"));
                        refresh(HomePage.this);
                        break;
                }
            }

            private void setSearchEngine(List<SearchEngine> items, Integer which) {
                SearchEngine item = items.get(which);
                // The engine is stored by id; refresh then rebuilds the header so it shows the new
                // engine's icon.
                SearchEngine.setCurrent(item.getId());
                refresh(HomePage.this);
            }

            private void openUrlFromInput(String url) {
                openUrl(HomePage.this, url);
            }
        });
        View menuButton = homeView.findViewById(ViewIds.menuButton);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting context must be MainActivity, or this cast throws; the new-tab
                // button below has the same requirement.
                MainActivity mainActivity = (MainActivity) v.getContext();
                mainActivity.more(v);
            }
        });
        View feedbackButton = homeView.findViewById(ViewIds.feedbackButton);
        feedbackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from ScriptManager; the subject is fixed and the body is
                // empty.
                AndroidUtils.sendEmail(getContext(), ScriptManager.getContactEmail(getContext()), "Ralrelor Browser Feedback", "");
            }
        });
        View newTabButton = homeView.findViewById(ViewIds.newTabButton);
        newTabButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) v.getContext()).newTab(v);
            }
        });
        View downloadsButton = homeView.findViewById(ViewIds.downloadsButton);
        downloadsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadListActivity.launch(v.getContext());
            }
        });
        // The downloads button is visible only when the application is not pro.
        downloadsButton.setVisibility(!VfatApplication.getInstance(getContext()).isPro() ? VISIBLE : GONE);
        getData();
        // Reports the page as not loading and its title changed, so the tab UI picks up "Home"
        // right after construction.
        pageListener.onPageStateChanged(this, false);
        pageListener.onPageTitleChanged(this);
    }

    /**
     * Rows are added with false and clear gets false, and a single notifyDataSetChanged runs at
     * the end. For example, three saved entries give six rows: header, module row, add row and
     * three quick-access rows.
     */
    private void getData() {
        title.setText("" + browser.getTabList().size());
        list.getAdapter().clear(false);

        // data View
        JSONObject header = new JSONObject();
        // The header carries the current engine's icon resource and the tab's incognito flag for
        // its layout to bind.
        header.put("searchEngine", SearchEngine.getCurrent().getIconRes());
        header.put("incognito", tab.isIncognito());
        if (AdBlockSettings.isTablet(getContext())) {
            list.addItem(header, LayoutIds.headerLandscape, false);
        } else {
            list.addItem(header, LayoutIds.headerPortrait, false);
        }

        JSONArray mainModuleArray = ScriptManager.getJsonArray(activity, "homeModuleArray");
        JSONObject moduleRow = new JSONObject();
        moduleRow.put("isModule", true);
        // Flattens module i into suffixed keys: two modules give label_0…icon_0 and
        // label_1…icon_1. showBadge_i is true only for a non-empty badge. In night mode the icon
        // comes from darkIcon.
        for (int i = 0; i < mainModuleArray.size(); i++) {
            JSONObject thisItem = mainModuleArray.getJSONObject(i);
            moduleRow.put("label_" + i, thisItem.getString("label"));
            moduleRow.put("action_" + i, thisItem.getString("action"));
            moduleRow.put("badge_" + i, thisItem.getString("badge"));
            moduleRow.put("showBadge_" + i, !StringUtils.isEmpty(thisItem.getString("badge")));
            moduleRow.put("icon_" + i, AndroidUtils.isNightMode(activity) ? thisItem.getString("darkIcon") : thisItem.getString("icon"));
        }
        JSONArray moreModuleArray = ScriptManager.getJsonArray(activity, "homeMoreModuleArray");
        // hasMore is false when the array is null or empty.
        moduleRow.put("hasMore", !(moreModuleArray == null || moreModuleArray.isEmpty()));
        if (AdBlockSettings.isTablet(getContext())) {
            list.addItem(moduleRow, LayoutIds.moduleGridLandscape, false);
        } else {
            list.addItem(moduleRow, LayoutIds.moduleGridPortrait, false);
        }

        // QuickAccess List
        list.addItem(new JSONObject(), LayoutIds.addItemType, false);
        List<QuickAccess> quickAccessList = QuickAccess.getQuickAccessList();
        for (QuickAccess quickAccess : quickAccessList) {
            // The object is converted to a JSON string and parsed back, giving a JSONObject with
            // its fields, such as id, title and url, that the click handlers read.
            JSONObject item = JSON.parseObject(JSON.toJSONString(quickAccess));
            list.addItem(item, LayoutIds.quickAccessItem, false);
        }
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Static helpers let the anonymous listener reach this page's private methods.
     */
    static void refresh(HomePage homePage) {
        homePage.getData();
    }

    static void openUrl(HomePage homePage, String url) {
        homePage.openUrlInHome(url);
    }

    private void openUrlInHome(String url) {
        // When the tab holds only one page, the URL simply loads. Otherwise it loads, the page at
        // index 1 is removed and this page is closed.
        if (tab.pages.size() == 1) {
            tab.openUrl(url);
        } else {
            tab.openUrl(url);
            tab.pages.remove(1);
            close();
        }
    }

    @Override
    protected void destroy() { /*nothing*/ }

    /**
     * Always false, so a back press is never handled by the home page.
     */
    @Override
    public boolean canGoBack() {
        /*nothing*/
        return false;
    }

    @Override
    public void loadUrl(String url) { /*nothing*/ }

    @Override
    public void pause() {/*nothing*/}

    @Override
    public void resume() {
        // Rebuilds the list so changes made elsewhere, such as the tab count or quick-access
        // edits, appear before the listener is told.
        getData();
        pageListener.onPageResumed(this);
    }

    @Override
    public Object getFavicon() {
        // In incognito tabs the incognito icon replaces the home icon.
        if (tab.isIncognito()) {
            return IconRes.incognitoIcon;
        }
        return IconRes.homeIcon;
    }

    @Override
    public String getTitle() {
        return "Home";
    }

    @Override
    public String getUrl() {
        return "ralrelor://tab/home";
    }

    @Override
    public CommonWebView getWebView() {
        // No web view exists for this page, so callers of getWebView must handle null.
        return null;
    }

    @Override
    public void reload() {/*nothing*/}
}
