/*
 * Drives the browser's menu on a page opened in the running app, and checks the screens, dialogs
 * and stored settings each item leads to, and how those reach the page's WebView. Each test opens
 * a page through BrowserStartTest.launch and keeps the activity and current tab in fields. menu()
 * clicks the tab's menu button and returns the newest dialog, while choose, tapRow, started and
 * screen read list dialogs and the intents the activity queues. The Engine shadow replaces WebView
 * methods Robolectric lacks and records what the app asks of them, so tests can feed find results
 * and read saved archives.
 */
package com.ralrelor.component;

import static com.ralrelor.component.BrowserStartTest.idle;
import static com.ralrelor.component.BrowserStartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrelor.browser.JsBridge;
import com.ralrelor.browser.TabContainer;
import com.ralrelor.browser.WebPage;
import com.ralrelor.core.UserInfo;
import com.ralrelor.entity.AdblockRule;
import com.ralrelor.entity.DomBlock;
import com.ralrelor.entity.Password;
import com.ralrelor.entity.ReadLater;
import com.ralrelor.entity.SiteSetting;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.common.webview.CommonWebView;
import com.valretro.juicer.view.JListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

import app.res.ResIds;
import app.res2.IconRes;
import app.res2.MiscResIds;
import app.res2.ViewIds;
import app.signin.AdBlockSettings;
import app.util.AndroidUtils;

/** The browser's menu and the tools it opens on a page, run from the menu of a page in the running browser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuJobsTest.Engine.class)
public class MenuJobsTest {

    /** The web engine's part Robolectric leaves out: find in page, the page title and web archives. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * The last query handed to findAllAsync.
         */
        String searched;
        /**
         * Each findNext direction, in call order, with true meaning forward.
         */
        final List<Boolean> steps = new ArrayList<>();
        /**
         * Kept so a test can answer as the engine would. The app clears it when the find bar
         * closes.
         */
        WebView.FindListener findListener;

        @Implementation
        protected void findAllAsync(String find) {
            searched = find;
        }

        @Implementation
        protected void findNext(boolean forward) {
            steps.add(forward);
        }

        @Implementation
        protected void setFindListener(WebView.FindListener listener) {
            findListener = listener;
        }

        @Implementation
        protected String getTitle() {
            // A fixed title containing a slash and a colon, so tests can check how the offline
            // file name is built from it.
            return "Bulbs / Seeds: 2024";
        }

        @Implementation
        protected void saveWebArchive(String filename) throws IOException {
            // Writes a small file at the path the app asks for, so the offline list finds a real
            // file.
            Files.write(new File(filename).toPath(), ("MIME archive of " + getUrl()).getBytes());
        }
    }

    private static final String PAGE = "http://127.0.0.1:8080/page.html";
    private Backend backend;
    private MainActivity main;
    private TabContainer tab;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        // These static flags outlive the activity, so they are reset here or they would carry into
        // the next test.
        com.ralrelor.browser.Browser.nightMode = false;
        com.ralrelor.browser.Browser.adBlockEnabled = false;
        backend.stop();
    }

    /**
     * Keeps the launched activity and its current tab for the helpers below, and returns the
     * page's WebView.
     */
    private CommonWebView open(String url) {
        main = launch(LaunchParam.getOpenUrl(url, false));
        tab = main.browser.getCurrTab();
        return tab.getCurrPage().getWebView();
    }

    private static Engine engine(WebView webView) {
        // Returns the Engine shadow, because the class-level @Config registers it for every
        // WebView.
        return Shadow.extract(webView);
    }

    private Dialog menu() {
        tab.findViewById(ViewIds.menu).performClick();
        idle();
        // The idle lets the menu dialog be shown before it is looked up.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the menu dialog itself, not what the item opened; dialog() fetches the newer one.
     */
    private Dialog menu(int item) {
        Dialog menu = menu();
        menu.findViewById(item).performClick();
        idle();
        return menu;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Matches on the text key of each row's data. A missing choice throws, so a renamed entry
     * fails loudly instead of tapping nothing.
     */
    private static void choose(String text) {
        JListView list = dialog().findViewById(ResIds.LIST_ID);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((JListView.ListItem) list.getAdapter().getItem(i)).data.getString("text"))) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    private static void tapRow(JListView list, int position) {
        // performItemClick needs a row view, so the adapter builds a fresh one for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The screen an intent opens: the proxied screen's class, else the component or action. */
    private static String screen(Intent intent) {
        if (intent.hasExtra("proxyClass")) return intent.getStringExtra("proxyClass");
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) return screen(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    private String started() {
        // Each call takes the next queued intent off the queue; null when none is left.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : screen(intent);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about ten seconds), running the main looper each
        // time so results posted from background work land.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void finish(CommonWebView webView, String url) {
        // Calls the app's own client directly, because the shadow WebView never finishes a real
        // load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void itemsStartTheirScreensWithThePage() {
        open(PAGE);
        menu(ViewIds.historyButton);
        // History is started for a result, so it sits in the result queue, not the plain one.
        assertEquals("app.ui2.HistoryActivity", screen(shadowOf(main).getNextStartedActivityForResult().intent));
        menu(ViewIds.shareButton);
        Intent share = shadowOf(main).getNextStartedActivity();
        // The shared text is inside the chooser's wrapped intent.
        assertEquals(PAGE, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu(ViewIds.downloadButton);
        assertEquals("app.ui2.DownloadListActivity", started());
        menu(ViewIds.openUrlButton);
        Intent qr = shadowOf(main).getNextStartedActivity();
        assertEquals("app.ui2.QrCodeActivity", screen(qr));
        assertEquals(PAGE, qr.getStringExtra("url"));
        menu(ViewIds.settingsButton);
        assertEquals("app.ui2.SettingsActivity", started());
        menu(ViewIds.copyUrlButton);
        assertEquals(PAGE, AndroidUtils.getClipboardText(main));

        Dialog menu = menu();
        // A long click opens the rules screen and leaves the menu showing.
        assertTrue(menu.findViewById(ViewIds.adBlockButton).performLongClick());
        assertEquals("app.ui2.AdblockRulesActivity", started());
        assertTrue(menu.isShowing());
    }

    @Test
    public void togglesAreShownActiveAndAdBlockAppliesToThePage() throws Exception {
        CommonWebView webView = open(PAGE);
        // Waits until the block rules are loaded, so blocking is observable at all.
        waitFor(() -> AdblockRule.canBlock("http://ads.example/banner.js"));
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // Ad blocking starts on, which the menu shows by drawing the label in the highlight
        // colour.
        assertEquals(main.getColor(MiscResIds.highlight), ((TextView) menu().findViewById(ViewIds.adBlockText)).getCurrentTextColor());
        dialog().findViewById(ViewIds.adBlockButton).performClick();
        idle();
        assertFalse(AdBlockSettings.isAdBlockEnabled());
        assertEquals("adblocker disabled", ShadowToast.getTextOfLatestToast());
        // A null response lets the request through; a non-null one means it was answered in place
        // of the network, as the next click back on shows.
        assertNull(client.shouldInterceptRequest(webView, new Request("http://ads.example/banner.js")));
        menu(ViewIds.adBlockButton);
        assertTrue(client.shouldInterceptRequest(webView, new Request("http://ads.example/banner.js")) != null);

        int reloads = shadowOf(webView).getReloadInvocations();
        menu(ViewIds.nightModeButton);
        assertEquals(android.webkit.WebSettings.FORCE_DARK_ON, webView.getSettings().getForceDark());
        menu(ViewIds.contentBlockButton);
        // The night mode and content block items each reload the page once, hence two more
        // reloads.
        assertEquals(reloads + 2, shadowOf(webView).getReloadInvocations());
        Dialog menu = menu();
        // Each row holds an icon id, a text id and the drawable resource the active state must
        // use.
        for (int[] shown : new int[][]{{ViewIds.nightModeIcon, ViewIds.nightModeText, IconRes.nightModeActive},
                {ViewIds.contentBlockIcon, ViewIds.contentBlockText, IconRes.contentBlockActive}}) {
            assertEquals(shown[2], shadowOf(((android.widget.ImageView) menu.findViewById(shown[0])).getDrawable()).getCreatedFromResId());
            assertEquals(main.getColor(MiscResIds.highlight), ((TextView) menu.findViewById(shown[1])).getCurrentTextColor());
        }
    }

    @Test
    public void javascriptAndCookiesSwitchedOffInSettingsApplyToThePageOnReturn() {
        CommonWebView webView = open(PAGE);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        menu(ViewIds.settingsButton);
        // The settings screen runs inside ProxyHostActivity, built from the intent the menu
        // queued.
        Activity settings = Robolectric.buildActivity(ProxyHostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(ViewIds.javascriptSwitch).performClick();
        settings.findViewById(ViewIds.cookieSwitch).performClick();
        // Pausing and resuming makes MainActivity apply the changed switches to the open page.
        main.onPause();
        main.onResume();
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertFalse(android.webkit.CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void passwordSavedIsFilledInThePage() {
        CommonWebView webView = open(PAGE);
        menu(ViewIds.password);
        Dialog box = dialog();
        ((EditText) box.findViewById(ViewIds.usernameInput)).setText("ann");
        box.findViewById(ViewIds.addRuleButton).performClick();
        // With only a username filled in, confirming keeps the dialog open and nothing is stored
        // yet.
        assertTrue(box.isShowing());
        ((EditText) box.findViewById(ViewIds.password)).setText("s3cret");
        box.findViewById(ViewIds.addRuleButton).performClick();
        idle();
        // Passwords are stored by host, here 127.0.0.1.
        assertEquals("s3cret", Password.getPassword("127.0.0.1").password);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("autofill(\"ann\",\"s3cret\")"));
        // A second page on the same host is filled in once it finishes loading.
        CommonWebView later = open(PAGE);
        finish(later, PAGE);
        assertTrue(shadowOf(later).getLastEvaluatedJavascript().contains("autofill(\"ann\",\"s3cret\")"));
    }

    @Test
    public void pageScaleIsStoredAppliedAndReloadsThePage() {
        CommonWebView webView = open(PAGE);
        menu(ViewIds.pageScaleButton);
        SeekBar bar = dialog().findViewById(ViewIds.scaleSeekBar);
        // The dialog starts at 100, the default scale.
        assertEquals(100, bar.getProgress());
        bar.setProgress(150);
        // The label follows the bar as it moves, and reset returns the bar to 100.
        assertEquals("150%", ((TextView) dialog().findViewById(ViewIds.scaleValueText)).getText().toString());
        dialog().findViewById(ViewIds.resetButton).performClick();
        assertEquals(100, bar.getProgress());
        bar.setProgress(140);
        int reloads = shadowOf(webView).getReloadInvocations();
        // Confirming stores the value, applies it as text zoom and reloads once.
        dialog().findViewById(ViewIds.confirmButton).performClick();
        idle();
        assertEquals(140, AdBlockSettings.getPageScale());
        assertEquals(140, webView.getSettings().getTextZoom());
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void userAgentPickedIsApplied() {
        CommonWebView webView = open(PAGE);
        menu(ViewIds.userAgentButton);
        choose("iPhone");
        assertEquals("iPhone", AdBlockSettings.getUserAgent());
        assertTrue(webView.getSettings().getUserAgentString().contains("iPhone"));
    }

    @Test
    public void translateGetsThePageUrlWhole() {
        // The query holds an ampersand, so u reads back as the whole URL only if the page URL was
        // encoded as one parameter; otherwise b=2 would split off.
        String page = PAGE + "?a=1&b=2";
        CommonWebView webView = open(page);
        menu(ViewIds.translateButton);
        Uri translate = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("translate.google.com", translate.getHost());
        assertEquals(page, translate.getQueryParameter("u"));
    }

    @Test
    public void requestListShowsThePageRequestsByCategory() {
        CommonWebView webView = open(PAGE);
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // The .m3u8 request is listed under Video and the .js request under JS.
        client.shouldInterceptRequest(webView, new Request("http://127.0.0.1:8080/clip.m3u8"));
        client.shouldInterceptRequest(webView, new Request("http://127.0.0.1:8080/app.js"));
        idle();
        menu(ViewIds.requestListButton);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("app.ui2.RequestListActivity", screen(intent));
        ProxyHostActivity list = Robolectric.buildActivity(ProxyHostActivity.class, intent).setup().get();
        JListView rows = list.findViewById(ViewIds.listView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            com.alibaba.fastjson.JSONObject data = ((JListView.ListItem) rows.getAdapter().getItem(i)).data;
            // Category header rows carry a title; request rows carry the URL.
            shown.add(data.containsKey("title") ? data.getString("title") : data.getString("url"));
        }
        assertEquals(List.of("Video (1)", "http://127.0.0.1:8080/clip.m3u8", "JS (1)", "http://127.0.0.1:8080/app.js"), shown);
        // Row 3 is the app.js request under the JS header.
        rows.getAdapter().getView(3, null, rows).findViewById(ViewIds.copyUrlButton).performClick();
        assertEquals("http://127.0.0.1:8080/app.js", AndroidUtils.getClipboardText(list));
    }

    @Test
    public void pageActionsWorkOnThePageUrl() {
        open(PAGE);
        menu(ViewIds.pageActionsButton);
        choose("Read Later");
        assertEquals(PAGE, ReadLater.getReadLaterList().get(0).url);
        menu(ViewIds.pageActionsButton);
        choose("Send To Device");
        assertEquals("app.ui2.SendTextActivity", started());
    }

    @Test
    public void siteDialogKeepsTheHostsBlocksAndRules() {
        open(PAGE);
        // Seeds one stored rule, so the site dialog has a row to show and delete.
        DomBlock.addDomBlock("127.0.0.1", ".ad");
        menu(ViewIds.siteButton);
        Dialog site = dialog();
        assertEquals("127.0.0.1", ((TextView) site.findViewById(ViewIds.hostTitle)).getText().toString());
        ((CheckBox) site.findViewById(ViewIds.blockOpenAppSwitch)).setChecked(true);
        ((CheckBox) site.findViewById(ViewIds.blockOpenTabSwitch)).setChecked(true);
        // Checking a switch writes the site setting at once, with no confirm step.
        assertTrue(SiteSetting.canBlockOpenApp("127.0.0.1"));
        assertTrue(SiteSetting.canBlockOpenTab("127.0.0.1"));
        JListView rules = site.findViewById(ViewIds.listView);
        assertEquals(1, rules.getAdapter().getCount());
        // Tapping a rule row deletes it from the store and from the list.
        tapRow(rules, 0);
        assertTrue(DomBlock.getDomBlockList("127.0.0.1").isEmpty());
        assertEquals(0, rules.getAdapter().getCount());
    }

    @Test
    public void pageSavedOfflineOpensAgainFromTheList() {
        CommonWebView webView = open(PAGE);
        // In the menu this id is the item that saves the page as a web archive under
        // files/offline.
        menu(ViewIds.addRuleButton);
        File[] saved = new File(main.getFilesDir(), "offline").listFiles();
        assertEquals(1, saved.length);
        // The name comes from the title with slashes and colons replaced: "Bulbs / Seeds: 2024"
        // becomes "Bulbs _ Seeds_ 2024_" plus digits and .mht.
        assertTrue(saved[0].getName().matches("Bulbs _ Seeds_ 2024_\\d+\\.mht"));

        menu(ViewIds.offlinePagesButton);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ProxyHostActivity list = Robolectric.buildActivity(ProxyHostActivity.class, request.intent).setup().get();
        JListView rows = list.findViewById(ViewIds.listView);
        assertEquals(saved[0].getName().replace(".mht", ""), ((JListView.ListItem) rows.getAdapter().getItem(0)).data.getString("title"));
        tapRow(rows, 0);
        assertTrue(list.isFinishing());
        // Hands the list's result back to MainActivity, as the platform would on return.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // Runs the main looper two seconds ahead, so work posted with a delay also runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String opened = Uri.fromFile(saved[0]).toString();
        assertEquals(opened, tab.getCurrPage().getUrl());
        // The archive opens in a new WebView rather than the one the page used.
        assertNotEquals(webView, tab.getCurrPage().getWebView());

        // The row's delete button removes both the file and the row.
        rows.getAdapter().getView(0, null, rows).findViewById(ViewIds.deleteButton).performClick();
        assertFalse(saved[0].exists());
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void findInPageSearchesStepsAndCounts() {
        CommonWebView webView = open(PAGE);
        menu(ViewIds.bottomBarButton);
        // The find bar is added to the WebView's parent, so its views are looked up there.
        View bar = (View) webView.getParent();
        ((EditText) bar.findViewById(ViewIds.findInput)).setText("fox");
        Engine engine = engine(webView);
        assertEquals("fox", engine.searched);
        // The active match ordinal counts from zero, so match 1 of 3 shows as "2 / 3".
        engine.findListener.onFindResultReceived(1, 3, true);
        assertEquals("2 / 3", ((TextView) bar.findViewById(ViewIds.findResultCount)).getText().toString());
        bar.findViewById(ViewIds.findNextButton).performClick();
        bar.findViewById(ViewIds.findPrevButton).performClick();
        assertEquals(List.of(true, false), engine.steps);
        bar.findViewById(ViewIds.closeButton).performClick();
        idle();
        // Closing clears the find listener and removes the bar from the layout.
        assertNull(engine.findListener);
        assertNull(bar.findViewById(ViewIds.findInput));
    }

    @Test
    public void menuOnTheHomePageSkipsThePageTools() {
        // With no URL the tab shows its home page, where the page tools do nothing.
        main = launch(null);
        tab = main.browser.getCurrTab();
        menu(ViewIds.bottomBarButton);
        menu(ViewIds.requestListButton);
        // The password item opens no new dialog, so the latest dialog is still the menu.
        assertSame(menu(ViewIds.password), dialog());
        assertNull(started());
    }

    @Test
    public void inspectElementListsDeletesAndRefusesTheHostRuleInTheFreeBuild() throws Exception {
        CommonWebView webView = open(PAGE);
        // Waits until the page script file has been written to the app's files.
        waitFor(() -> main.getFileStreamPath("ralrelor.js").exists());
        // a long press on a link asks the page for the touched element, and the page answers
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, PAGE));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        // The page's answer reaches the app through the evaluate-javascript callback.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"selector\":\"div:nth-child(2)>a>span\"}");
        idle();
        choose("Inspect Element And Delete");
        View panel = (View) webView.getParent();
        JListView list = panel.findViewById(ViewIds.listView);
        List<String> selectors = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            selectors.add(((JListView.ListItem) list.getAdapter().getItem(i)).data.getString("selector"));
        }
        // From the touched selector the panel offers these candidates, most specific first.
        assertEquals(List.of("div>a>span", "div>a", "div:nth-child(2)"), selectors);
        tapRow(list, 1);
        assertEquals("div>a", ((EditText) panel.findViewById(ViewIds.selectorInput)).getText().toString());
        // Picking a row puts its selector in the input and highlights matches in the page.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("inspectElements('div>a')"));
        panel.findViewById(ViewIds.applyButton).performClick();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("deleteElements('div>a')"));
        panel.findViewById(ViewIds.applyAllButton).performClick();
        idle();
        // Apply-all leaves no host rule stored, as the test's name says for this build.
        assertTrue(DomBlock.getDomBlockList("127.0.0.1").isEmpty());

        DomBlock.addDomBlock("127.0.0.1", ".ad");
        DomBlock.addDomBlock("127.0.0.1", "a[href=\"/ad\"]");
        // Finishing the page injects the host's stored rules as CSS that hides matching elements.
        finish(webView, PAGE);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__ralrelor_adblock__=true"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(".ad{display:none !important}"));
        // the rules sit in a double-quoted string of the script, so a quote in a selector is escaped
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("a[href=\\\"/ad\\\"]{display:none !important}"));
    }

    @Test
    public void openExternalStoreLinkOpensTheStorePageAndCancelOpensNothing() {
        CommonWebView webView = open(PAGE);
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // An intent link carrying an encoded store link asks first; allowing opens the decoded
        // store URL.
        client.shouldOverrideUrlLoading(webView, new Request("intent://play.app.goo.gl/?link=" + Uri.encode("https://play.google.com/store/apps/details?id=org.fox")));
        dialog().findViewById(ViewIds.allowButton).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=org.fox", shadowOf(main).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(webView, new Request("market://details?id=org.fox"));
        dialog().findViewById(ViewIds.cancelButton).performClick();
        // Cancel starts nothing and does not turn on open-app blocking for the host.
        assertNull(started());
        assertFalse(SiteSetting.canBlockOpenApp("127.0.0.1"));
    }

    @Test
    public void bridgeAnswersANativeHostAndRefusesOthers() throws Exception {
        // A page on this host gets answers from the bridge; the page opened further down gets
        // none.
        CommonWebView webView = open("https://api.browser-service.example/app.html");
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("__ralrelor__");
        bridge.execute("{\"method\":\"system.copy\",\"param\":{\"text\":\"red fox\"}}");
        assertEquals("red fox", AndroidUtils.getClipboardText(main));
        bridge.execute("{\"method\":\"system.paste\",\"param\":{},\"callback\":\"got('${data}')\"}");
        // The callback's ${data} is replaced with the URL-encoded result, so "red fox" arrives as
        // red%20fox.
        assertEquals("got('red%20fox')", shadowOf(webView).getLastEvaluatedJavascript());

        bridge.execute("{\"method\":\"http.get\",\"param\":{\"url\":\"https://api.browser-service.example/script/adblockRule.txt\"},\"callback\":\"res('${data}')\"}");
        // http.get answers later than the call returns, so the test polls until the callback has
        // been evaluated.
        waitFor(() -> shadowOf(webView).getLastEvaluatedJavascript().startsWith("res("));
        String answer = URLDecoder.decode(shadowOf(webView).getLastEvaluatedJavascript(), "utf-8");
        assertTrue(answer, answer.contains("\"code\":200") && answer.contains("ads.example"));

        UserInfo user = new UserInfo();
        user.sid = "sid-1";
        user.name = "Ann";
        AdBlockSettings.setUserInfo(user);
        bridge.execute("{\"method\":\"user.session\",\"param\":{},\"callback\":\"me('${data}')\"}");
        // user.session answers with the stored user, including its sid.
        assertTrue(URLDecoder.decode(shadowOf(webView).getLastEvaluatedJavascript(), "utf-8").contains("\"sid\":\"sid-1\""));

        CommonWebView other = open(PAGE);
        JsBridge refused = (JsBridge) shadowOf(other).getJavascriptInterface("__ralrelor__");
        refused.execute("{\"method\":\"system.copy\",\"param\":{\"text\":\"stolen\"}}");
        other.loadUrl("about:blank"); // a page without a host is refused too
        refused.execute("{\"method\":\"system.copy\",\"param\":{\"text\":\"blank\"}}");
        refused.execute("{\"method\":\"user.session\",\"param\":{},\"callback\":\"me('${data}')\"}");
        // Neither the other host nor the host-less blank page changed the clipboard.
        assertEquals("red fox", AndroidUtils.getClipboardText(main));
        // String.valueOf turns a missing evaluation (null) into text, so startsWith cannot throw.
        assertFalse(String.valueOf(shadowOf(other).getLastEvaluatedJavascript()).startsWith("me("));
    }

    /** A request as the platform hands it to a WebViewClient. */
    private static final class Request implements android.webkit.WebResourceRequest {
        private final String url;

        Request(String url) {
            this.url = url;
        }

        @Override public Uri getUrl() { return Uri.parse(url); }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
    }
}
