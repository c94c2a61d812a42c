/*
 * Robolectric tests of SignInHelper.signIn against a local Backend that is started before each
 * test and stopped after it. They cover a cached config answer, a rejected session that signs the
 * user out and opens the sign-in screen, and errors that reach the user as toasts. Answers arrive
 * on network threads, so every check waits through AccountTestApp.await.
 */
package app.signin;

import static app.signin.AccountTestApp.await;
import static app.signin.AccountTestApp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.ralrelor.core.UserInfo;
import com.valretro.common.proxy.ActivityProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.ui2.SignInActivity;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = AccountTestApp.class)
public class SignInHelperTest {
    private static final String CONFIG = "https://api.browser-service.example/ralrelor/core/config/v2";
    private Backend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Backend records the last status code per path and keeps the sessions it accepts; the
        // tests read the first and fill the second.
        backend = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The response cache: unchanged data is answered 304 and served from the cache. */
    @Test
    public void unchangedAnswerComesFromTheCache() {
        JSONObject data = post(activity, CONFIG, null, true);
        assertEquals(200, (int) backend.lastCode.get("/ralrelor/core/config/v2"));
        // The second cached request gets 304 from the backend yet still yields the same config as
        // the first.
        JSONObject again = post(activity, CONFIG, null, true);
        assertEquals(304, (int) backend.lastCode.get("/ralrelor/core/config/v2"));
        assertEquals(data.getString("config"), again.getString("config"));
    }

    @Test
    public void notLoggedInAnswerSignsOutAndOpensSignIn() {
        UserInfo stale = new UserInfo();
        stale.sid = "expired";
        // The stored session id is unknown to the backend, so the request comes back as not logged
        // in.
        AdBlockSettings.saveUser(stale);
        SignInHelper.signIn(activity, "https://api.vendor.example/push/action/clientList/v1", null, AccountTestApp.quiet(), null);
        await(() -> AdBlockSettings.getUserInfo() == null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        Intent expected = ActivityProxy.createIntent(activity, SignInActivity.class);
        assertEquals(expected.getComponent(), next.getComponent());
        // Bundle has no value equality, so the extras are compared through their string form.
        assertEquals(String.valueOf(expected.getExtras()), String.valueOf(next.getExtras()));
    }

    @Test
    public void errorsShownByTheErrorHandler() {
        JSONObject user = new JSONObject();
        user.put("systemUserId", "u1");
        // Registering s1 makes the session valid, so the error below comes from the unknown
        // clientId, not from sign-in.
        backend.sessions.put("s1", user);
        UserInfo signedIn = new UserInfo();
        signedIn.sid = "s1";
        AdBlockSettings.saveUser(signedIn);
        JSONObject params = new JSONObject();
        params.put("clientId", "nobody");
        params.put("content", "hi");
        SignInHelper.signIn(activity, "https://api.vendor.example/ralrelor/core/sendContent/v1", params, AccountTestApp.quiet(), null);
        // The error handler toasts the backend's message text; the wait is needed because the
        // answer arrives on a network thread.
        await(() -> "device not found".equals(ShadowToast.getTextOfLatestToast()));

        // With the backend stopped the request fails outright, and the handler shows its generic
        // failure text.
        backend.stop();
        SignInHelper.signIn(activity, CONFIG, null, AccountTestApp.quiet(), null);
        await(() -> "request failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
