package com.ralrelor.component;

import static com.ralrelor.component.BrowserStartTest.idle;
import static com.ralrelor.component.BrowserStartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.ralrelor.browser.HomePage;
import com.ralrelor.browser.TabContainer;
import com.ralrelor.browser.WebPage;
import com.ralrelor.entity.History;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import app.res2.ViewIds;
import app.signin.AdBlockSettings;
import signin.PushEvent;

@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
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

    private static String loaded(TabContainer tab) {
        return shadowOf(tab.getCurrPage().getWebView()).getLastLoadedUrl();
    }

    private static void type(String text) {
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
        assertEquals("https://www.google.com/search?q=red+fox", loaded(tab));

        title.performClick();
        type("  ");
        assertEquals("https://www.google.com/search?q=red+fox", loaded(tab));
    }

    @Test
    public void finishedPageGoesToHistoryButNotInIncognito() {
        MainActivity main = launch(LaunchParam.getOpenUrl(PAGE, false));
        WebPage page = (WebPage) main.browser.getCurrTab().getCurrPage();
        shadowOf(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), PAGE);
        assertEquals(1, History.getHistory(10, null).size());

        main.newIncognitoTab(null);
        TabContainer incognito = main.browser.getCurrTab();
        assertTrue(incognito.isIncognito());
        incognito.openUrl(PAGE);
        idle();
        WebPage secret = (WebPage) incognito.getCurrPage();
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

        main.onBackPressed();
        idle();
        assertEquals(1, main.browser.getTabList().size());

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
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", PAGE));
        idle();
        assertEquals(PAGE, loaded(main.browser.getCurrTab()));
    }

    @Test
    public void pushedContentLoadsInTheBrowser() {
        MainActivity main = launch(null);
        main.onEventAsync(new PushEvent.PushData("{\"extral\":{\"action\":\"/push/content\",\"actionData\":\"" + PAGE + "\"}}"));
        idle();
        assertEquals(PAGE, loaded(main.browser.getCurrTab()));
    }

    @Test
    public void tabletLayoutMirrorsTheTabsInItsStrip() {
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
        new NotificationClickReceiver().onReceive(app, new Intent().putExtra("action", "DownloadContent"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("LaunchParam").contains("OpenDownload"));

        new NotificationClickReceiver().onReceive(app, new Intent());
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
