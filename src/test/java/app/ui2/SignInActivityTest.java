/*
 * Drives the sign-in, sign-out and search-engine edit screens inside a Robolectric app, against a
 * Backend started fresh for each test whose sessions and bookmarks maps are read back to check
 * what the screens sent. Each proxy screen runs inside ProxyHostActivity, results from other
 * activities are fed back through the shadow activity, and each test waits on a condition before
 * asserting the outcome.
 */
package app.ui2;

import static app.signin.AccountTestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.ralrelor.core.UserInfo;
import com.ralrelor.entity.Bookmark;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.vfat.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;

import app.res.ResIds;
import app.res2.ViewIds;
import app.signin.AccountTestApp;
import app.signin.AdBlockSettings;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = AccountTestApp.class)
public class SignInActivityTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // A new Backend per test keeps one test's sessions and bookmarks out of the next; tearDown
        // stops it.
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static Activity open(Class<? extends ActivityProxy> screen) {
        // Builds the launch intent for the screen class, then setup() takes the host through
        // create, start and resume, so the screen's views exist when this returns.
        Intent intent = ActivityProxy.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(ProxyHostActivity.class, intent).setup().get();
    }

    /** The Google account picked is registered with the backend, saved with its sid, and the bookmarks synced. */
    @Test
    public void signInSavesTheUserAndSyncsBookmarks() {
        Bookmark.addBookmark("News", "https://news.example/", 0);
        Activity host = open(SignInActivity.class);
        host.findViewById(R.id.signInButton).performClick();
        // The sign-in click must have started an activity for result; its intent is kept so the
        // Google answer below is delivered as the result of that exact request.
        Intent google = shadowOf(host).getNextStartedActivityForResult().intent;

        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-42", null, "ann@mail.example", "Ann", null, null,
                Uri.parse("https://photos.example/ann.png"), 0L, "g-42", new HashSet<>());
        Intent result = new Intent();
        result.putExtra("googleSignInAccount", account);
        // The account and a success status go in under the two extra keys the sign-in result is
        // expected to carry.
        result.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(host).receiveResult(google, Activity.RESULT_OK, result);

        // The bookmarks entry for g-42 is the one thing waited on; the asserts after it expect the
        // saved user, the session and the snapshot to be in place by then.
        await(() -> backend.bookmarks.containsKey("g-42"));
        UserInfo user = AdBlockSettings.getUserInfo();
        assertEquals("ann@mail.example", user.account);
        assertEquals("g-42", backend.sessions.get(user.sid).getString("systemUserId"));
        // The snapshot must hold the bookmark added before the screen opened, so existing local
        // bookmarks are part of the sync.
        assertTrue(backend.bookmarks.get("g-42").getString("snapshot").contains("https://news.example/"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void signOutEndsTheSessionAndClearsTheUser() {
        // Seeds backend session s1 and a saved user holding that sid, the state of an app that is
        // already signed in.
        JSONObject session = new JSONObject();
        session.put("systemUserId", "g-42");
        backend.sessions.put("s1", session);
        UserInfo user = new UserInfo();
        user.sid = "s1";
        AdBlockSettings.saveUser(user);

        Activity host = open(SignOutActivity.class);
        host.findViewById(R.id.signOutButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Sign-out goes through a confirmation dialog, and the sign-out only happens once its
        // confirm button is pressed.
        confirm.findViewById(ResIds.CONFIRM_BUTTON_ID).performClick();

        await(() -> AdBlockSettings.getUserInfo() == null);
        // Ending the session removes s1 from the backend, which leaves the map empty.
        assertTrue(backend.sessions.isEmpty());
        assertTrue(host.isFinishing());
    }

    /** The edit screen's presets: the list fetched from the backend, the one picked fills the fields. */
    @Test
    public void searchEnginePresetPickedIntoTheEditScreen() {
        // Opens the edit screen with 0L through the Screens helpers; pressing Presets starts a
        // second screen for a result, and openForResult returns that screen.
        ProxyHostActivity edit = Screens.launch(c -> SearchEngineEditActivity.launch(c, 0L));
        Screens.click(edit, "Presets");
        ProxyHostActivity presets = Screens.openForResult(edit);
        // The preset list arrives from the backend, so the test waits until three rows are shown
        // before picking one.
        await(() -> Screens.count(presets) == 3);
        Screens.tapRow(Screens.list(presets), Screens.find(Screens.list(presets), "name", "Bing"));
        // deliver hands the presets screen's result back to the edit screen, which must fill the
        // title and the link, the link keeping its %s placeholder.
        Screens.deliver(edit, presets);
        assertEquals("Bing", ((EditText) edit.findViewById(ViewIds.titleView1)).getText().toString());
        assertEquals("https://www.bing.com/search?q=%s", ((EditText) edit.findViewById(ViewIds.groupLink)).getText().toString());
    }
}
