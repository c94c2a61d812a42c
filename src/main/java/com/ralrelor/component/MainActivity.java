/*
 * Runs the main browser screen. onCreate chooses the entry animation, sets the layout, starts a
 * remote config fetch, binds the Browser view, reopens the saved tab URLs, handles the launch
 * intent, and opens a home tab if no tab exists. Tab listener events rewrite a JSON list of tab
 * URLs in key-value storage, and a later start reads that list back when restoring is enabled.
 * Launch parameters travel as a JSON string in one intent extra: launchWithParam sets it, and
 * handleIntent parses it on create and on every new intent. Push events arrive off the UI thread
 * and are reposted to it before they touch the browser.
 */
package com.ralrelor.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.videoplayer.VideoPlayerActivity;
import com.ralrelor.browser.Browser;
import com.ralrelor.browser.BrowserPage;
import com.ralrelor.browser.TabContainer;
import com.ralrelor.browser.WebPage;
import com.ralrelor.entity.AdblockRule;
import com.ralrelor.entity.Bookmark;

import java.util.function.Consumer;

import app.browser.MainActivity2;
import app.browser.VfatApplication;
import app.net.callback.RequestOptions;
import app.net.callback.ResponseCallback;
import res.AnimRes;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.AdBlockSettings;
import signin.PushEvent;
import signin.QrScanner;
import app.signin.ScriptManager;
import app.signin.SignInHelper;
import app.ui2.CleanDataActivity;
import app.ui2.FileBrowserActivity;
import app.ui2.HistoryActivity;
import app.ui2.LinkOpener;
import app.ui2.OfflineListActivity;
import app.ui2.ReadLaterActivity;
import app.ui2.SettingsActivity;
import app.ui2.WhatsAppGroupActivity;
import app.ui2.DownloadListActivity;
import app.util.AndroidUtils;
import app.util.DialogHelper;
import app.util.StringUtils;
import app.util.UiUtils;

public class MainActivity extends MainActivity2 {

    /**
     * Assigned in onCreate before initBrowser and handleIntent run, and both depend on it,
     * including the override in TabletActivity.
     */
    protected Browser browser;


    /**
     * onCreate inflates this layout before it looks up the browser and tab container views, so any
     * layout returned by an override must contain those ids.
     */
    protected int getLayoutResId() { return LayoutIds.mainLayout; }

    private void joinWhatsAppGroup(){ WhatsAppGroupActivity.launch(this); }

    /**
     * The manual URL comes from ScriptManager and loads into the browser's current page.
     */
    private void openHelpManual(){
        String url = ScriptManager.getManual(this);
        browser.loadUrl(url);
    }

    private void openSettings(){ SettingsActivity.start(this); }

    private void openFileManager() { FileBrowserActivity.launch(this); }

    private void openSecureFolder(){ FileBrowserActivity.openSecureFolder(this); }

    private void loadReadLaterUrl(String url){ browser.loadUrl(url); }

    /**
     * The chosen URL is handed back through the callback and loaded into the browser; the offline
     * pages and history pickers below work the same way.
     */
    private void openReadLater(){ ReadLaterActivity.startActivity(this, url -> loadReadLaterUrl(url)); }

    private void loadOfflinePageUrl(String url){ browser.loadUrl(url); }

    private void openOfflinePages(){ OfflineListActivity.startActivity(this, url -> loadOfflinePageUrl(url)); }

    private void loadHistoryUrl(String url){ browser.loadUrl(url); }

    private void openHistory(){ HistoryActivity.startActivity(this, url -> loadHistoryUrl(url)); }

    private void rateApp(){ AndroidUtils.openAppStore(this, getPackageName()); }

    private void openDownloads(){ DownloadListActivity.launch(this); }

    /**
     * Expects the push JSON to hold an "extral" object with "action" and "actionData". A parse
     * error, a missing "extral" or a null actionData for a content push throws, the catch swallows
     * it, and the push is ignored. Any other action value does nothing.
     */
    private void handlePushEvent(Object event){
        try{
            if (!(event instanceof PushEvent.PushData)) return;
            JSONObject push = JSON.parseObject(((PushEvent.PushData) event).json);
            String action = push.getJSONObject("extral").getString("action");
            String actionData = push.getJSONObject("extral").getString("actionData");
            if ("/push/content".equals(action)){
                // Only text starting with an http or https scheme is loaded. Any other text, for
                // example "hello", goes to the clipboard with a short toast.
                if (actionData.startsWith("http://") || actionData.startsWith("https://")){
                    browser.loadUrl(actionData);
                } else{
                    AndroidUtils.copyToClipboard(this, actionData);
                    Toast.makeText(this, "copy push content to Clipboard", Toast.LENGTH_SHORT).show();
                }
            } else if ("/push/video".equals(action)){
                VideoPlayerActivity.launch(this, actionData, null, null);
            }
        } catch (Exception ex){ ex.printStackTrace(); }
    }

    /**
     * Chooses TabletActivity when AdBlockSettings reports a tablet. NEW_TASK lets callers that are
     * not activities start it, such as NotificationClickReceiver. CLEAR_TOP removes any activities
     * above an existing instance of the target in its task.
     */
    public static void launchWithParam(Context context, String param){
        Class<?> cls = AdBlockSettings.isTablet(context)
                ? TabletActivity.class
                : MainActivity.class;
        Intent intent = new Intent(context, cls);
        intent.putExtra(LaunchParam.Intent_Name, param);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The request runs without a progress dialog and with caching on. On success the "config"
     * string is stored first. After that, the "script" and "version" sections are read back
     * through ScriptManager, so saving must come before reading.
     */
    private void fetchRemoteConfig(){
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.showDialog = false;
        requestOptions.cacheEnabled = true;
        SignInHelper.signIn(this, "https://api.browser-service.example/ralrelor/core/config/v2", null, requestOptions, new ResponseCallback() {
            @Override public void onSuccess(JSONObject data, int retCode) {
                // config
                String config = data.getString("config");
                ScriptManager.saveGlobalConfig(config);
                // script
                JSONObject scriptList = ScriptManager.getJsonObject(MainActivity.this, "script");
                for (String moduleName : scriptList.keySet()){
                    // Only the "adblockRule" module gets a completion listener, which rebuilds
                    // AdblockRule after that script refreshes. Every other module is updated with
                    // a null listener.
                    Consumer<String> listener = "adblockRule".equals(moduleName) ? script -> initAdBlockRule(script) : null;
                    ScriptManager.updateScript(MainActivity.this, scriptList.getString(moduleName), listener);
                }
                // version
                JSONObject version = ScriptManager.getJsonObject(MainActivity.this, "version");
                // The confirm dialog shows the server's remark text, and the user's answer is
                // passed on to handleUpdate.
                if (version.getBooleanValue("canUpdate")){
                    String remark = version.getString("remark");
                    DialogHelper.showConfirm(MainActivity.this, remark, confirm -> handleUpdate(version, confirm));
                }
            }
            private void initAdBlockRule(String rules){ // 等待脚本刷新完成后，再生成过滤规则
                AdblockRule.init(MainActivity.this);
            }
            private void handleUpdate(JSONObject data, Boolean confirm){
                if (!confirm) return; // 不更新
                String url = data.getString("url");
                // For store detail links the app id comes from the "id" query parameter, so a link
                // ending in "?id=a.b" opens the store page for a.b. Any other URL goes to openUrl.
                if (url.startsWith("https://play.google.com/store/apps/details")){
                    Uri uri = Uri.parse(url);
                    String appId = uri.getQueryParameter("id");
                    AndroidUtils.openAppStore(MainActivity.this, appId);
                } else{
                    AndroidUtils.openUrl(MainActivity.this, url);
                }
            }
        });
    }

    /**
     * Wraps the URL as an open-url parameter with the external flag false, relaunches the main
     * screen through launchWithParam and closes the calling activity.
     */
    public static void redirectAndFinish(Activity activity, String url){
        String param = LaunchParam.getOpenUrl(url, false);
        launchWithParam(activity, param);
        activity.finish();
    }

    // region tabs save restore

    protected void saveTabsSnapshot(){
        // Builds an array shaped like [{"url":"..."}], one entry per tab, skipping tabs with an
        // empty URL. Each call replaces the whole stored value.
        JSONArray tabList = new JSONArray();
        for (TabContainer tab : browser.getTabList()){
            String url = tab.getUrl();
            if (StringUtils.isEmpty(url)) continue;
            JSONObject tabData = new JSONObject();
            tabData.put("url", url);
            tabList.add(tabData);
        }
        KeyValueUtil.put("Browser_Tabs_Snapshot", tabList.toJSONString());
    }

    // endregion

    // region event handlers

    public void computer(View view){
        // Passes a null link to LinkOpener.
        LinkOpener.open(this, null);
    }

    public void more(View view){
        // Each menu item only calls one of the private launchers above; the order of addItem calls
        // is the order of the menu.
        DialogHelper.PopupMenuBuilder builder = DialogHelper.popupMenu(this, view);
        builder.addItem("Download", () -> openDownloads());
        builder.addItem("File Manage", () -> openFileManager());
        builder.addItem("Secure Folder", () -> openSecureFolder());
        builder.addItem("Read Later", () -> openReadLater());
        builder.addItem("Offline Pages", () -> openOfflinePages());
        builder.addItem("History", () -> openHistory());
        builder.addItem("Rate App", () -> rateApp());
        builder.addItem("Join WhatsApp Group", () -> joinWhatsAppGroup());
        builder.addItem("Help Manual", () -> openHelpManual());
        builder.addItem("Setting", () -> openSettings());
        builder.show();
    }

    public void newIncognitoTab(View view){
        // Differs from newTab only in the second addTab argument being true. Both tabs open the
        // internal home address.
        TabContainer tab = browser.addTab(false, true);
        tab.openUrl("ralrelor://tab/home");
    }

    public void newTab(View view){
        TabContainer tab = browser.addTab(false, false);
        tab.openUrl("ralrelor://tab/home");
    }

    @Override
    public void onBackPressed(){
        // When the browser reports canGoBack, the current tab is closed and any exception is only
        // logged. Otherwise the exit dialog is shown.
        if (browser.canGoBack()){
            try{
                browser.closeCurrentTab();
            } catch (Exception e){ e.printStackTrace(); }
        } else{
            Dialog dialog = DialogHelper.createScreenWidthDialog(this, LayoutIds.exitDialog);
            DialogHelper.showIfActive(dialog);
            // The buttons and checkbox are looked up on the dialog window's decor view, so they
            // must be ids inside the exitDialog layout.
            View exitView = dialog.getWindow().getDecorView().getRootView();
            CheckBox clearDataCheck = exitView.findViewById(ViewIds.clearDataCheck);
            exitView.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { DialogHelper.dismissSafely(dialog); }
            });
            exitView.findViewById(ViewIds.confirmButton).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // The dialog is dismissed first. If the box is checked, all six data
                    // categories are cleared, and only then does the activity finish.
                    DialogHelper.dismissSafely(dialog);
                    boolean clearData = clearDataCheck.isChecked();
                    if (clearData){
                        CleanDataActivity.CleanDataOptions options = new CleanDataActivity.CleanDataOptions();
                        options.clearHistory = true;
                        options.clearFiles = true;
                        options.clearCookies = true;
                        options.clearFormData = true;
                        options.clearWebStorage = true;
                        options.clearWebCache = true;
                        CleanDataActivity.clearData(MainActivity.this, options);
                    }
                    finish();
                }
            });
        }
    }

    // endregion

    protected void initBrowser(){
        // Every update, create or close rewrites the tab snapshot, so the saved list follows the live
        // tabs.
        browser.init(findViewAs(ViewIds.tabContainer, FrameLayout.class), new Browser.BrowserListener(){
            @Override
            public void onTabUpdated(TabContainer tab){
                saveTabsSnapshot();
            }
            // Title and selection changes leave the snapshot alone, because it stores only URLs.
            @Override
            public void onTabTitleChanged(TabContainer tab){

            }
            @Override
            public void onTabSelected(TabContainer tab){

            }
            @Override
            public void onTabClosed(TabContainer tab){
                saveTabsSnapshot();
            }
            @Override
            public void onTabCreated(TabContainer tab){
                saveTabsSnapshot();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A launch parameter in the intent skips the entry animation. A plain launch slides in
        // from the right.
        if (getIntent().getStringExtra(LaunchParam.Intent_Name) != null){
            overridePendingTransition(0, 0);
        } else{
            overridePendingTransition(AnimRes.slideInRight, AnimRes.stay);
        }
        setContentView(getLayoutResId());
        fetchRemoteConfig();

        // init browser
        browser = findViewAs(ViewIds.browserContainer, Browser.class);
        initBrowser();

        // tab snapshot
        if (AdBlockSettings.shouldRestoreTabs()){
            try{
                // A missing snapshot defaults to "[]", so nothing is reopened. Each non-empty URL
                // opens in a new normal tab. A parse error stops the loop, but tabs already opened
                // stay open.
                JSONArray snapshotList = JSON.parseArray(KeyValueUtil.getString("Browser_Tabs_Snapshot", "[]"));
                for (int p = 0; p < snapshotList.size(); p++){
                    String url = snapshotList.getJSONObject(p).getString("url");
                    if (!StringUtils.isEmpty(url)){
                        browser.addTab(false, false).openUrl(url);
                    }
                }
            } catch (Exception ex){ ex.printStackTrace(); }
        }

        // Runs after the restore, so an open-url parameter can target a restored tab. The fallback
        // home tab opens only when neither step produced a tab.
        handleIntent(getIntent());
        if (browser.getTabList().isEmpty()) newTab(null);

        Bookmark.sync(this);
    }

    @Override
    public void onEventAsync(Object event) {
        // The event can arrive on another thread, but handlePushEvent touches the browser and
        // shows toasts, so it is reposted to the UI thread.
        UiUtils.runOnUiThread(this, () -> handlePushEvent(event));
    }



    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Every tab is paused, but onResume resumes only the current one.
        browser.pauseAll();
    }

    @Override
    protected void onResume(){
        super.onResume();
        browser.resumeCurrTab();
        // The keep-screen-on setting is read again on each resume, so a change made in another
        // screen takes effect on return.
        browser.setKeepScreenOn(AdBlockSettings.isKeepScreenOn());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){ }

    /**
     * The extra is parsed into a LaunchParam. An empty parameter or an empty action returns early,
     * and unknown actions fall through to the default. For shortcuts, only the QR code type does
     * anything: it opens the scanner with the browser.
     */
    protected void handleIntent(Intent intent){
        String param = intent.getStringExtra(LaunchParam.Intent_Name);
        if (StringUtils.isEmpty(param)) return;

        LaunchParam launchParam = JSON.parseObject(param, LaunchParam.class);

        if (StringUtils.isEmpty(launchParam.action)) return;
        switch (launchParam.action){
            case LaunchParam.Action_OpenDownload:
                DownloadListActivity.launch(this);
                break;
            case LaunchParam.Action_OpenShortCut:
                if (StringUtils.isEmpty(launchParam.shortCutType)) return;
                if (LaunchParam.ShortCut_Type_QRCode.equals(launchParam.shortCutType)) QrScanner.open(this, browser);
                break;
            case LaunchParam.Action_OpenUrl:
                if (StringUtils.isEmpty(launchParam.url)) return;
                // An http URL replaces the page of the current tab, or of a new normal tab if
                // there is no current one. For external URLs, ad blocking is turned on only for
                // pro users. Non-http links go to LinkOpener.
                if (StringUtils.isHttpUrl(launchParam.url)){
                    TabContainer tab = browser.getCurrTab();
                    if (tab == null) tab = browser.addTab(false, false);
                    BrowserPage page = new WebPage(tab, launchParam.url);
                    if (launchParam.urlExternal){
                        page.setAdBlockEnable(VfatApplication.getInstance(this).isPro());
                    }
                    tab.openPage(page);
                } else{
                    LinkOpener.open(this, launchParam.url);
                }
                break;
            default:
                break;
        }
    }
}
