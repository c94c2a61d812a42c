package signin;

import static app.signin.AccountTestApp.await;
import static app.signin.AccountTestApp.post;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.ralrelor.core.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.signin.AccountTestApp;
import app.signin.AdBlockSettings;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = AccountTestApp.class)
public class SignInTrackerTest {
    private Backend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SignInTracker.getInstance().onBackground(activity);
        backend.stop();
    }

    private UserInfo signInGoogle(String systemUserId) {
        JSONObject account = new JSONObject();
        account.put("systemUserId", systemUserId);
        account.put("account", systemUserId + "@mail.example");
        account.put("app", "ralrelor");
        UserInfo user = new UserInfo();
        user.systemUserId = systemUserId;
        user.sid = post(activity, "https://api.backend.example/user/account/signinGoogle/v1", account, false).getString("sid");
        return user;
    }

    /** No socket without a signed-in user, one however often the app comes to the foreground, closed in the background. */
    @Test
    public void oneSocketOnlyForASignedInUser() throws Exception {
        AdBlockSettings.setUserInfo(null);
        SignInTracker.getInstance().onForeground(activity);
        Thread.sleep(300);
        assertEquals(0, backend.clients.size());

        AdBlockSettings.saveUser(signInGoogle("u1"));
        SignInTracker.getInstance().onForeground(activity);
        SignInTracker.getInstance().onForeground(activity);
        await(() -> backend.clients.size() == 1);
        Thread.sleep(300);
        assertEquals(1, backend.clients.size());

        SignInTracker.getInstance().onBackground(activity);
        await(() -> backend.clients.isEmpty());
    }
}
