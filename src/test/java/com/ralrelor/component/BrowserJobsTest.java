/*
 * End-to-end browser tests under Robolectric. Each test launches MainActivity, optionally with a
 * LaunchParam, then drives taps, dialogs and web view callbacks and asserts on tabs, loaded URLs,
 * stored entities and started intents. A Backend is started before every test and stopped after
 * it. The helpers find their target in the latest shown dialog or build rows straight from list
 * adapters, and they call idle after each action before the next assertion runs. Web view events
 * are fired by calling the shadow's clients directly, because no real page is loaded.
 */
package com.ralrelor.component;

import static com.ralrelor.component.BrowserStartTest.idle;
import static com.ralrelor.component.BrowserStartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.ralrelor.browser.HomePage;
import com.ralrelor.browser.TabContainer;
import com.ralrelor.browser.WebPage;
import com.ralrelor.entity.History;
import com.ralrelor.entity.QuickAccess;
import com.ralrelor.entity.ReadLater;
import com.ralrelor.entity.SearchEngine;
import com.valretro.common.webview.CommonWebView;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;
import com.valretro.juicer.view.JRecyclerView;
import com.valretro.vfat.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browser.SelectorPanel;
import app.res.ResIds;
import app.res2.ViewIds;
import app.signin.AdBlockSettings;
import app.signin.ScriptManager;
import app.ui2.BookmarkFolderActivity;
import app.ui2.SendTextActivity;
import app.util.StringUtils;
import backend.Backend;
import signin.PushEvent;

@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
    /**
     * A fresh instance is used for each test, and the home module test edits its config before
     * launch.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static final String PAGE = "http://127.0.0.1:8080/page.html";

    /**
     * Returns the URL last handed to the current page's web view, read from the shadow because
     * nothing is really fetched.
     */
    private static String loaded(TabContainer tab) {
        return shadowOf(tab.getCurrPage().getWebView()).getLastLoadedUrl();
    }

    /** Picks an item of the single-choice dialog on screen. */
    private static void choose(String item) {
        // Matches each row's data text field against the label and clicks the first match by
        // position, with the position also used as the id. If no row matches, it fails with the
        // missing label.
        JListView items = ShadowDialog.getLatestDialog().findViewById(ResIds.LIST_ID);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(((JListView.ListItem) items.getAdapter().getItem(i)).data.getString("text"))) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Answers the text-input dialog on screen, which closes once the keyboard is down. */
    private static void input(String text) throws InterruptedException {
        Dialog box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(ResIds.INPUT_TEXT_ID)).setText(text);
        box.findViewById(ResIds.CONFIRM_BUTTON_ID).performClick();
        // Polls up to 100 times at 20 ms, about two seconds in all, and returns without failing if
        // the dialog is still open.
        for (int i = 0; i < 100 && box.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static JListView homeList(TabContainer tab) {
        // Casts the current page to HomePage, so callers must go home first; on a web page this
        // throws ClassCastException.
        return ((HomePage) tab.getCurrPage()).findViewById(ViewIds.listView);
    }

    private static View row(JListView list, int position) {
        // Returns a new, unattached row built by the adapter. Clicks on it reach whatever
        // listeners the adapter set on its views.
        return list.getAdapter().getView(position, null, list);
    }

    private static void longPressRow(JListView list, int position, String item) {
        // Calls the long-click listener directly with a row built by row instead of sending touch
        // events, then picks from the menu it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        idle();
        choose(item);
    }

    private static void tapInRow(JListView list, int position, int viewId) {
        row(list, position).findViewById(viewId).performClick();
        idle();
    }

    private static void type(String text) {
        // Answers the URL dialog opened from the title bar or from the home page's
        // add-quick-access button.
        Dialog box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(ViewIds.urlInput)).setText(text);
        box.findViewById(ViewIds.confirmButton).performClick();
        idle();
    }

    @Test
    public void addressBoxLoadsAUrlSearchesWordsAndIgnoresAnEmptyEntry() {
        MainActivity main = launch(LaunchParam.getOpenUrl(PAGE, false));
        TabContainer tab = main.browser.getCurrTab();
        View title = tab.findViewById(ViewIds.title);

        title.performClick();
        type("127.0.0.1:8080/other.html");
        assertEquals("http://127.0.0.1:8080/other.html", loaded(tab));

        title.performClick();
        type("red fox");
        // Words become a search URL, with spaces encoded as +.
        assertEquals("https://www.google.com/search?q=red+fox", loaded(tab));

        title.performClick();
        // A blank entry loads nothing, so the last URL stays the search.
        type("  ");
        assertEquals("https://www.google.com/search?q=red+fox", loaded(tab));
    }

    @Test
    public void finishedPageGoesToHistoryButNotInIncognito() {
        MainActivity main = launch(LaunchParam.getOpenUrl(PAGE, false));
        WebPage page = (WebPage) main.browser.getCurrTab().getCurrPage();
        // The finish callback is called by hand, and one history entry is expected after it.
        shadowOf(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), PAGE);
        assertEquals(1, History.getHistory(10, null).size());

        main.newIncognitoTab(null);
        TabContainer incognito = main.browser.getCurrTab();
        assertTrue(incognito.isIncognito());
        incognito.openUrl(PAGE);
        idle();
        WebPage secret = (WebPage) incognito.getCurrPage();
        // The same callback in an incognito tab must leave the count at 1.
        shadowOf(secret.getWebView()).getWebViewClient().onPageFinished(secret.getWebView(), PAGE);
        assertEquals(1, History.getHistory(10, null).size());
    }

    @Test
    public void tabsOpenCountAndCloseWithBackThenTheExitDialog() {
        MainActivity main = launch(null);
        assertEquals(1, main.browser.getTabList().size());
        assertTrue(main.browser.getCurrTab().getCurrPage() instanceof HomePage);

        main.newTab(null);
        idle();
        assertEquals(2, main.browser.getTabList().size());
        assertEquals("2", ((TextView) main.browser.getCurrTab().findViewById(ViewIds.tabCount)).getText().toString());

        // With two tabs open, back closes the current one.
        main.onBackPressed();
        idle();
        assertEquals(1, main.browser.getTabList().size());

        // With one tab left, back asks before leaving: the exit dialog has a clear-data check box,
        // and the activity finishes only after confirm.
        main.onBackPressed();
        idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertNotNull(exit.findViewById(ViewIds.clearDataCheck));
        assertFalse(main.isFinishing());
        exit.findViewById(ViewIds.confirmButton).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void qrShortcutScansAndLoadsWhatItRead() {
        MainActivity main = launch(LaunchParam.getOpenShortCut("qrcode", 0L));
        // The qrcode shortcut starts the scanner for a result, and feeding its SCAN_RESULT back
        // loads that text.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", PAGE));
        idle();
        assertEquals(PAGE, loaded(main.browser.getCurrTab()));
    }

    @Test
    public void pushedContentLoadsInTheBrowser() {
        MainActivity main = launch(null);
        // The push payload's extral object carries the /push/content action and the URL as
        // actionData.
        main.onEventAsync(new PushEvent.PushData("{\"extral\":{\"action\":\"/push/content\",\"actionData\":\"" + PAGE + "\"}}"));
        idle();
        assertEquals(PAGE, loaded(main.browser.getCurrTab()));
    }

    @Test
    public void tabletLayoutMirrorsTheTabsInItsStrip() {
        // Set before launch so that launch yields a TabletActivity, whose tab strip holds one tab
        // per browser tab.
        AdBlockSettings.setDeviceMode("Tablet");
        MainActivity main = launch(null);
        assertTrue(main instanceof TabletActivity);
        TabLayout strip = main.findViewById(ViewIds.tabLayout);
        assertEquals(1, strip.getTabCount());
        main.newTab(null);
        idle();
        assertEquals(2, strip.getTabCount());
    }

    @Test
    public void notificationActionsRouteToTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        // DownloadContent opens the main screen with an OpenDownload launch parameter.
        new NotificationClickReceiver().onReceive(app, new Intent().putExtra("action", "DownloadContent"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("LaunchParam").contains("OpenDownload"));

        // With no action, the welcome screen starts, and it is the only activity started.
        new NotificationClickReceiver().onReceive(app, new Intent());
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A completed download opens the file as a file URI, with its MIME type taken from the
        // extension.
        new NotificationClickReceiver().onReceive(app, new Intent().putExtra("action", "DownloadComplete").putExtra("uri", "/sdcard/Download/clip.mp4"));
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("file:///sdcard/Download/clip.mp4", started.getDataString());
        assertEquals("video/mp4", started.getType());

        long id = Plan.addPlan(new DownloadInfo(null, "http://127.0.0.1:8080/clip.mp4"));
        // Stopping marks the plan as failed and starts a service with action Stop and the same
        // task id.
        new NotificationClickReceiver().onReceive(app, new Intent().putExtra("action", "DownloadStop").putExtra("taskId", id));
        assertEquals(Plan.Status_Failed, Plan.getPlan(id).status);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("Stop", stop.getStringExtra("action"));
        assertEquals(id, stop.getLongExtra("taskId", 0));
        // Delete removes the plan, so getPlan returns null.
        new NotificationClickReceiver().onReceive(app, new Intent().putExtra("action", "DownloadDelete").putExtra("taskId", id));
        assertNull(Plan.getPlan(id));
    }
    @Test
    public void addPageSavesToQuickAccessWhichTheHomePageOpensRenamesEditsAndDeletes() throws Exception {
        MainActivity main = launch(LaunchParam.getOpenUrl(PAGE, false));
        TabContainer tab = main.browser.getCurrTab();
        // Each press of the add-page button opens a menu. Read Later stores the page at once, and
        // Bookmark hands the URL to a proxied folder screen.
        tab.findViewById(ViewIds.addPage).performClick();
        choose("Read Later");
        assertEquals(PAGE, ReadLater.getReadLaterList().get(0).url);
        tab.findViewById(ViewIds.addPage).performClick();
        choose("Bookmark");
        Intent bookmark = shadowOf(main).getNextStartedActivity();
        assertEquals(BookmarkFolderActivity.class.getName(), bookmark.getStringExtra("proxyClass"));
        assertEquals(PAGE, bookmark.getStringExtra("url"));
        tab.findViewById(ViewIds.addPage).performClick();
        choose("Quick Access");

        tab.findViewById(ViewIds.home).performClick();
        idle();
        JListView home = homeList(tab);
        // The test expects three fixed rows followed by one row per quick-access entry, so the
        // entry just added sits at position 3.
        assertEquals(4, home.getAdapter().getCount());
        longPressRow(home, 3, "Rename");
        // input waits for the rename dialog to close before the next long press.
        input("Fox");
        longPressRow(home, 3, "Edit URL");
        input(PAGE + "?v=2");
        assertEquals("Fox", ((JListView.ListItem) home.getAdapter().getItem(3)).data.getString("title"));
        home.performItemClick(row(home, 3), 3, 3);
        idle();
        assertEquals(PAGE + "?v=2", loaded(tab));

        tab.findViewById(ViewIds.home).performClick();
        idle();
        home = homeList(tab);
        longPressRow(home, 3, "Delete");
        List<QuickAccess> left = QuickAccess.getQuickAccessList();
        // After the delete, the list is back to three rows plus the entries still stored, and no
        // stored entry keeps the edited URL.
        assertEquals(3 + left.size(), home.getAdapter().getCount());
        assertFalse(JSON.toJSONString(left).contains("v=2"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void homePageModulesMoreModulesAddressBoxAndSearchEnginePicker() {
        JSONObject module = new JSONObject();
        module.put("label", "Other");
        module.put("action", PAGE);
        // The extra module is added to the backend config and saved as the global config before
        // launch, so the home page's more-modules grid includes it.
        backend.config.getJSONArray("homeMoreModuleArray").add(module);
        ScriptManager.saveGlobalConfig(backend.config.toJSONString());
        MainActivity main = launch(null);
        TabContainer tab = main.browser.getCurrTab();
        JListView home = homeList(tab);
        for (int id : new int[]{R.id.menuButton, R.id.feedbackButton, R.id.computerButton, R.id.downloadsButton,
                R.id.incognitoButton, R.id.newTabButton, R.id.titleView}) { // the header fits a phone's width
            View view = tab.findViewById(id);
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            // Each header view's right edge, its screen x plus its width, must not pass the decor
            // view's width.
            assertTrue(at[0] + view.getWidth() <= main.getWindow().getDecorView().getWidth());
        }

        List<SearchEngine> engines = SearchEngine.getList();
        // Row 0 holds the search engine button, and picking the second engine's title makes that
        // engine current.
        tapInRow(home, 0, ViewIds.searchEngineButton);
        choose(engines.get(1).title);
        assertEquals(engines.get(1).getId(), SearchEngine.getCurrent().getId());

        // Row 1 holds the modules, and its first slot opens a built-in site.
        tapInRow(home, 1, ViewIds.moduleSlot1);
        assertEquals("https://m.youtube.com", loaded(tab));

        tab.findViewById(ViewIds.home).performClick();
        idle();
        // The added module is expected to be the grid's first child, and tapping it loads PAGE.
        tapInRow(homeList(tab), 1, ViewIds.moreModulesButton);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(ViewIds.moduleGrid)).getChildAt(0).performClick();
        idle();
        assertEquals(PAGE, loaded(tab));

        tab.findViewById(ViewIds.home).performClick();
        idle();
        tapInRow(homeList(tab), 0, ViewIds.addQuickAccessButton);
        type("127.0.0.1:8080/typed.html");
        assertEquals("http://127.0.0.1:8080/typed.html", loaded(tab));
    }

    @Test
    public void stopShowsWhileThePageLoadsAndEndsTheLoad() {
        MainActivity main = launch(LaunchParam.getOpenUrl(PAGE, false));
        TabContainer tab = main.browser.getCurrTab();
        CommonWebView web = tab.getCurrPage().getWebView();
        // Starting a load and reporting 40 percent by hand puts the tab bar into its loading
        // state.
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        View stop = tab.findViewById(ViewIds.stop);
        View progress = tab.findViewById(ViewIds.progressView);
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals(View.GONE, tab.findViewById(ViewIds.back).getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        stop.performClick();
        // Runs the main-looper tasks due within the next second, so work delayed after the stop
        // can hide the progress view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, progress.getVisibility());
    }

    private static final String LINK = "http://127.0.0.1:8080/link.html";
    private static final String IMAGE = "http://127.0.0.1:8080/cat.png";

    /** Long-presses a linked image in the page; the page's script answers with the touched element. */
    private static void longPress(CommonWebView web, String item) {
        // The hit test reports an image inside a link, which makes the long press evaluate the
        // getTouchDom script checked below.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, IMAGE));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        assertEquals("window.__webview__.getTouchDom();", shadowOf(web).getLastEvaluatedJavascript());
        // Answers the script call with the fields the menu acts on: aHref for the link, imgSrc for
        // the image and a selector for the element.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "{\"aHref\":\"" + LINK + "\",\"imgSrc\":\"" + IMAGE + "\",\"selector\":\"body>div>img\"}");
        idle();
        choose(item);
    }

    @Test
    public void longPressMenuActsOnTheLinkAndTheImage() {
        MainActivity main = launch(LaunchParam.getOpenUrl(PAGE, false));
        TabContainer tab = main.browser.getCurrTab();
        CommonWebView web = tab.getCurrPage().getWebView();
        // A long press on a text field must not ask the page for the touched element.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        assertNotEquals("window.__webview__.getTouchDom();", shadowOf(web).getLastEvaluatedJavascript());

        // A background tab raises the tab count but leaves the current tab in place.
        longPress(web, "Open In Background Tab");
        assertEquals(2, main.browser.getTabList().size());
        assertSame(tab, main.browser.getCurrTab());
        // Copy Url copies the link's href, not the image source.
        longPress(web, "Copy Url");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(web, "Download Image");
        // The image download is refused with a toast that starts with check license failed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("check license failed"));
        longPress(web, "Inspect Element And Delete");
        // Inspecting adds a SelectorPanel as the last child of the web view's parent.
        ViewGroup parent = (ViewGroup) web.getParent();
        assertTrue(parent.getChildAt(parent.getChildCount() - 1) instanceof SelectorPanel);
        longPress(web, "Search Google For This Image");
        // The looper is run a second ahead before the check, and the image URL is expected
        // URL-encoded in the query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://images.google.com/searchbyimage?image_url=" + StringUtils.urlEncode(IMAGE), loaded(tab));
        longPress(web, "Open In New Tab");
        // Open In New Tab switches to the new tab, which loads the link.
        assertEquals(3, main.browser.getTabList().size());
        assertEquals(LINK, loaded(main.browser.getCurrTab()));
    }

    private static WebResourceRequest request(String url) {
        // A GET request for the main frame, with a user gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void externalAppLinkIsAskedForThenBlockedForTheSite() {
        MainActivity main = launch(LaunchParam.getOpenUrl(PAGE, false));
        CommonWebView web = main.browser.getCurrTab().getCurrPage().getWebView();
        String app = "market://details?id=com.example.app";
        // True means the web view does not load the market link itself; the app asks first and
        // names the page's host.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(app)));
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Allow 127.0.0.1 to open external App?", ((TextView) ask.findViewById(ViewIds.openExternalMessage)).getText().toString());
        ask.findViewById(ViewIds.allowButton).performClick();
        assertEquals(app, shadowOf(main).getNextStartedActivity().getDataString());

        // Allowing was not remembered: the same link asks again, and this time Block is pressed.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(app));
        idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.blockButton).performClick();
        Dialog blocked = ShadowDialog.getLatestDialog();
        // Once the link is blocked for the site, no new dialog shows, a toast says so, and no
        // activity starts.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(app));
        idle();
        assertSame(blocked, ShadowDialog.getLatestDialog());
        assertEquals("block open external app", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sharedTextReachesTheStartAndTextThatIsNoUrlIsSentOn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "red fox");
        // The manifest resolves shared plain text to WelcomeActivity first.
        assertEquals(WelcomeActivity.class.getName(), app.getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name);

        // past the licence check, WelcomeActivity hands the text on as its launch parameter
        MainActivity main = launch(LaunchParam.getOpenUrl("red fox", true));
        Intent send = shadowOf(main).getNextStartedActivity();
        // Text that is not a URL is not loaded; it is handed to the proxied send-text screen as
        // content.
        assertEquals(SendTextActivity.class.getName(), send.getStringExtra("proxyClass"));
        assertEquals("red fox", send.getStringExtra("content"));
    }

    @Test
    public void openTabsComeBackOnTheNextStart() {
        MainActivity first = launch(LaunchParam.getOpenUrl(PAGE, false));
        first.newTab(null);
        idle();
        first.finish();

        // The tabs left at finish come back on this launch without a parameter: the page first and
        // the new home tab second.
        MainActivity next = launch(null);
        assertEquals(2, next.browser.getTabList().size());
        assertEquals(PAGE, loaded(next.browser.getTabList().get(0)));
        assertTrue(next.browser.getTabList().get(1).getCurrPage() instanceof HomePage);
    }

    @Test
    public void swipeInTheTabSwitcherClosesTheTab() {
        MainActivity main = launch(LaunchParam.getOpenUrl(PAGE, false));
        main.newTab(null);
        idle();
        ((View) main.browser.getCurrTab().findViewById(ViewIds.tabCount).getParent()).performClick();
        TabIndicatorActivity switcher = (TabIndicatorActivity) BrowserStartTest.start(shadowOf(main).getNextStartedActivity());
        JRecyclerView list = switcher.findViewById(ViewIds.listView);
        assertEquals(2, list.getAdapter().getItemCount());

        View row = list.getChildAt(0);
        // A horizontal drag through the vertical middle of the first row: down at x 10, ten moves
        // of 40 px each 10 ms apart, then up at x 410 at 110 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 410, y, 0));
        // Lets the dismiss work finish before the tabs are counted in both the browser and the
        // switcher.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, main.browser.getTabList().size());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void switcherChoosesATabAndClosesAll() {
        MainActivity main = launch(LaunchParam.getOpenUrl(PAGE, false));
        TabContainer first = main.browser.getCurrTab();
        main.newTab(null);
        idle();
        main.browser.openTabIndicator();
        TabIndicatorActivity switcher = (TabIndicatorActivity) BrowserStartTest.start(shadowOf(main).getNextStartedActivity());
        JRecyclerView list = switcher.findViewById(ViewIds.listView);
        // Tapping the first row selects the first tab and closes the switcher.
        list.getChildAt(0).performClick();
        assertTrue(switcher.isFinishing());
        assertEquals(first, main.browser.getCurrTab());

        main.browser.openTabIndicator();
        switcher = (TabIndicatorActivity) BrowserStartTest.start(shadowOf(main).getNextStartedActivity());
        // Close all leaves the browser with no tabs.
        switcher.findViewById(com.valretro.vfat.R.id.closeAllButton).performClick();
        assertTrue(main.browser.getTabList().isEmpty());
    }
}
