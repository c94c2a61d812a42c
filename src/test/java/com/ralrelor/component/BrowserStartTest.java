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
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheLicenceAnswer() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(((TextView) prompt.findViewById(ResIds.MESSAGE_TEXT_ID)).getText().toString()
                .startsWith("App license verification failed."));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void launchWithAUrlBrowsesIt() {
        MainActivity main = launch(LaunchParam.getOpenUrl("http://127.0.0.1:8080/page.html", true));
        TabContainer tab = main.browser.getCurrTab();
        assertTrue(tab.getCurrPage() instanceof WebPage);
        assertEquals("http://127.0.0.1:8080/page.html", shadowOf(tab.getCurrPage().getWebView()).getLastLoadedUrl());
    }

    /**
     * Past the licence check, as WelcomeActivity's callback would: the application prepared and
     * MainActivity started through its own launcher.
     */
    static MainActivity launch(String param) {
        Application app = RuntimeEnvironment.getApplication();
        VfatApplication.getInstance(app).prepare();
        MainActivity.launchWithParam(app, param);
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            MainActivity main = (MainActivity) Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return main;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
