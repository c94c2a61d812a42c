/*
 * Starts the app under Robolectric with a fresh local backend for each test, and checks two ways
 * in: the launcher intent, which stops at a licence answer dialog, and a direct launch with a URL
 * parameter, which loads that URL in the current tab. The static helpers are shared with
 * MenuJobsTest. launch prepares the application and has MainActivity queue its own start. start
 * builds whatever activity an intent names and drains the main looper. idle runs the tasks posted
 * so far, so dialogs and page loads have happened before any assertion.
 */
package com.ralrelor.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrelor.browser.TabContainer;
import com.ralrelor.browser.WebPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.browser.VfatApplication;
import backend.Backend;

import app.res.ResIds;

@RunWith(RobolectricTestRunner.class)
public class BrowserStartTest {
    /**
     * Started before each test and stopped after it, so no test sees another test's backend.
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


    static void idle() {
        // Runs every task already queued on the main looper. Activities post dialogs and page work
        // rather than doing it inline, so assertions without this would see the state before them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The program's start: the manifest's launcher activity, as the home screen opens it. */
    @Test
    public void startShowsTheLicenceAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        // The same intent the home screen uses, read from the manifest's launcher entry.
        Activity welcome = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(welcome instanceof WelcomeActivity);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(((TextView) prompt.findViewById(ResIds.MESSAGE_TEXT_ID)).getText().toString()
                .startsWith("App license verification failed."));
        // A failed licence answer keeps the user on this screen: nothing else may be queued to
        // start.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void launchWithAUrlBrowsesIt() {
        MainActivity main = launch(LaunchParam.getOpenUrl("http://127.0.0.1:8080/page.html", true));
        TabContainer tab = main.browser.getCurrTab();
        assertTrue(tab.getCurrPage() instanceof WebPage);
        // The shadow WebView records the URL instead of fetching it, so the loaded URL is read
        // back from the shadow.
        assertEquals("http://127.0.0.1:8080/page.html", shadowOf(tab.getCurrPage().getWebView()).getLastLoadedUrl());
    }

    /**
     * Past the licence check, as WelcomeActivity's callback would: the application prepared and
     * MainActivity started through its own launcher.
     */
    static MainActivity launch(String param) {
        Application app = RuntimeEnvironment.getApplication();
        // Must run before launchWithParam, in the same order WelcomeActivity's callback would
        // follow.
        VfatApplication.getInstance(app).prepare();
        MainActivity.launchWithParam(app, param);
        // launchWithParam only queues an intent on the application's shadow; start turns that
        // intent into a running activity.
        return (MainActivity) start(shadowOf(app).getNextStartedActivity());
    }

    /** Starts the activity the intent names; with -Dshow=true prints what the screen shows. */
    static Activity start(Intent intent) {
        try {
            // The class comes from the intent's component. An unknown name becomes an
            // AssertionError, so a wrong component fails the test instead of throwing a checked
            // exception.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, resume and becoming visible.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            // Boolean.getBoolean reads the system property named show, so printing only happens
            // with -Dshow=true.
            if (Boolean.getBoolean("show")) {
                System.out.println("== " + cls.getSimpleName());
                print(activity.getWindow().getDecorView());
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog.isShowing()) {
                        System.out.println("== dialog");
                        print(dialog.getWindow().getDecorView());
                    }
                }
            }
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Walks the tree depth first, printing non-empty text. An invisible view is skipped together
     * with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
