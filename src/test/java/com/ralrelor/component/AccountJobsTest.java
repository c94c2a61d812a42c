/*
 * End-to-end tests of the signed-in browser against a Backend that is started fresh before each
 * test and stopped after it. The tests fill or read its config, files, sessions and clients
 * fields. They cover the remote config fetched at launch, links, text and videos sent between two
 * devices of one account, and push messages shown as notifications. Asynchronous results are
 * polled with await, and idle is called after screens are opened.
 */
package com.ralrelor.component;

import static app.signin.AccountTestApp.await;
import static com.ralrelor.component.BrowserStartTest.idle;
import static com.ralrelor.component.BrowserStartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralrelor.core.UserInfo;
import com.ralrelor.entity.AdblockRule;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.common.videoplayer.VideoPlayerActivity;
import com.valretro.juicer.view.JRecyclerView;
import com.valretro.vfat.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import app.res.ResIds;
import app.res2.ViewIds;
import app.signin.AdBlockSettings;
import app.signin.ScriptManager;
import app.ui2.CastHelper;
import app.ui2.CastHelperTest;
import backend.Backend;
import signin.SignInTracker;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String PAGE = "http://127.0.0.1:8080/page.html";
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        // This is set after the backend starts and cleared in stopBackend, so the property does
        // not outlast the test.
        System.setProperty("upnp.ssdp.address", "127.0.0.1:9");
    }

    @After
    public void stopBackend() {
        System.clearProperty("upnp.ssdp.address");
        SignInTracker.getInstance().onBackground(app);
        backend.stop();
    }

    /** At the start the browser fetches the remote config, saves it, refreshes the scripts and offers the update it names. */
    @Test
    public void remoteConfigFetchedAtStartSavedAndUpdateOffered() {
        backend.config.getJSONObject("constant").put("email", "remote@vfat.example");
        backend.config.getJSONObject("version").put("canUpdate", true);
        backend.config.getJSONObject("version").put("remark", "Version 2 is out");
        backend.files.put("/script/adblockRule.txt", "clips.example\n".getBytes(StandardCharsets.UTF_8));
        MainActivity main = launch(null);

        await(() -> shownConfirm() != null);
        Dialog update = shownConfirm();
        // The message text is expected to be the config's remark followed by a tab.
        assertEquals("Version 2 is out\t", ((TextView) update.findViewById(ResIds.MESSAGE_TEXT_ID)).getText().toString());
        assertEquals("remote@vfat.example", ScriptManager.getContactEmail(main));
        // The rule file served at /script/adblockRule.txt lists clips.example, so once the
        // refreshed rules are loaded, a URL on that host can be blocked.
        await(() -> AdblockRule.canBlock("https://clips.example/ad.js"));
        // Confirming opens the store page for the app's package, which is read from the next
        // activity the main screen started.
        update.findViewById(ResIds.CONFIRM_BUTTON_ID).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.valretro.vfat",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The confirm dialog among those shown: the latest one may be another (a rate notice seen in the full suite). */
    private static Dialog shownConfirm() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a dialog that is showing and has a message text view counts. Returning null
            // keeps an await polling.
            if (dialog.isShowing() && dialog.findViewById(ResIds.MESSAGE_TEXT_ID) != null) {
                return dialog;
            }
        }
        return null;
    }

    private void session(String sid) {
        JSONObject user = new JSONObject();
        // Every session uses the same user id, u1, which is what makes the phone and tablet
        // sessions one account.
        user.put("systemUserId", "u1");
        backend.sessions.put(sid, user);
    }

    private static void signedIn(String sid) {
        UserInfo user = new UserInfo();
        user.sid = sid;
        // Makes sid the locally saved sign-in. The device test switches devices by calling this
        // again.
        AdBlockSettings.saveUser(user);
    }

    private static Activity open(Activity caller) {
        // Builds the screen from the intent the caller started last. getNextStartedActivity also
        // consumes that intent, so each started screen can be opened only once.
        Activity screen = Robolectric.buildActivity(ProxyHostActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    /** The card of the user's other devices, once it shows them; its first row's send is tapped. */
    private static View sendToFirstDevice(Activity screen) {
        View card = screen.findViewById(ViewIds.deviceCard);
        await(() -> card.getVisibility() == View.VISIBLE);
        JRecyclerView list = screen.findViewById(ViewIds.deviceList);
        CastHelperTest.tapInRow(list, 0, R.id.sendButton);
        return card;
    }

    /**
     * The phone runs the browser signed in; the same account on another device sends it a link (the link box's
     * computer button), a text and a video (the cast screen): the phone loads the link, copies the text and plays the video.
     */
    @Test
    public void linkTextAndVideoFromAnotherDeviceAreLoadedCopiedAndPlayed() {
        session("phone");
        session("tablet");
        signedIn("phone");
        MainActivity main = launch(null);
        // A single backend client means the phone's connection is up before another device sends
        // to it.
        await(() -> backend.clients.size() == 1);

        // From here on, the saved sign-in is the tablet's, so the send screens below send from the
        // other device to the phone.
        signedIn("tablet");
        // The computer button starts a proxied send-text screen, which open builds from main's
        // started intent.
        main.computer(null);
        Activity sendText = open(main);
        ((EditText) sendText.findViewById(ViewIds.contentEdit)).setText(PAGE);
        sendToFirstDevice(sendText);
        // The link is loaded into the current tab, so the test waits for its web view to exist
        // before reading the last loaded URL.
        await(() -> main.browser.getCurrTab().getCurrPage().getWebView() != null);
        assertEquals(PAGE, shadowOf(main.browser.getCurrTab().getCurrPage().getWebView()).getLastLoadedUrl());
        ((EditText) sendText.findViewById(ViewIds.contentEdit)).setText("see you at 8");
        sendToFirstDevice(sendText);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Plain text is not loaded; it is put on the clipboard instead.
        await(() -> clipboard.hasPrimaryClip());
        assertEquals("see you at 8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        CastHelper.launch(main, "https://media.example/clip.mp4");
        Activity cast = open(main);
        View card = sendToFirstDevice(cast);
        // peek waits without consuming the intent, so getNextStartedActivity can still read the
        // player intent afterwards.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://media.example/clip.mp4", play.getStringExtra("url"));

        // With the phone's session gone, the refreshed list is expected to drop the phone, and the
        // card hides.
        backend.sessions.remove("phone");
        cast.findViewById(ViewIds.refreshDevices).performClick();
        await(() -> card.getVisibility() == View.GONE);
    }

    /** A push reaches the messaging service, shows as a notification, and its tap is routed by its action. */
    @Test
    public void pushShownAsNotificationWhoseTapIsRouted() throws Exception {
        // A data-only message with no notification title or body must not post notification 1024.
        Intent dataOnly = new Intent(FirebaseMessaging.INTENT_ACTION).putExtra("action", "DownloadContent");
        Robolectric.buildService(PushMessageService.class, dataOnly).create().startCommand(0, 1);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1024));
        // The notification.title and notification.body extras turn the same action into a shown
        // notification.
        Intent push = new Intent(FirebaseMessaging.INTENT_ACTION).putExtra("notification.title", "Downloads")
                .putExtra("notification.body", "2 videos are ready").putExtra("action", "DownloadContent");
        Robolectric.buildService(PushMessageService.class, push).create().startCommand(0, 1);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1024);
        assertEquals("2 videos are ready", shown.extras.getString(Notification.EXTRA_TEXT));

        // Sending the content intent acts as a tap. After idle, the app is expected to start
        // MainActivity with an OpenDownload launch parameter for the DownloadContent action.
        shown.contentIntent.send();
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("LaunchParam").contains("OpenDownload"));
    }
}
