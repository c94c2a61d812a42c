package signin;

import static app.signin.AccountTestApp.await;
import static app.signin.AccountTestApp.post;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralrelor.core.UserInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.signin.AccountTestApp;
import app.signin.AdBlockSettings;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = AccountTestApp.class)
public class SignInTrackerTest {
    private Backend backend;
    private Activity activity;
    private final List<String> pushes = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onPush(PushEvent.PushData push) {
        pushes.add(push.json);
    }

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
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

    /** A text and a video sent from another device of the user arrive here over the sign-in socket. */
    @Test
    public void sentTextAndVideoArriveAsPushes() {
        UserInfo phone = signInGoogle("u1");
        UserInfo tablet = signInGoogle("u1");
        AdBlockSettings.saveUser(phone);
        SignInTracker.getInstance().onForeground(activity);
        await(() -> backend.clients.size() == 1);

        AdBlockSettings.saveUser(tablet);
        JSONArray devices = post(activity, "https://api.vendor.example/push/action/clientList/v1", null, false).getJSONArray("clientArray");
        assertEquals(1, devices.size());
        assertEquals("android", devices.getJSONObject(0).getString("systemType"));
        String clientId = devices.getJSONObject(0).getString("id");

        JSONObject text = new JSONObject();
        text.put("clientId", clientId);
        text.put("content", "hello from the tablet");
        post(activity, "https://api.vendor.example/ralrelor/core/sendContent/v1", text, false);
        JSONObject video = new JSONObject();
        video.put("clientId", clientId);
        video.put("videoUrl", "https://media.example/clip.mp4");
        post(activity, "https://api.vendor.example/ralrelor/core/sendVideo/v1", video, false);
        await(() -> pushes.size() == 2);

        JSONObject first = JSON.parseObject(pushes.get(0)).getJSONObject("extral");
        assertEquals("/push/content", first.getString("action"));
        assertEquals("hello from the tablet", first.getString("actionData"));
        JSONObject second = JSON.parseObject(pushes.get(1)).getJSONObject("extral");
        assertEquals("/push/video", second.getString("action"));
        assertEquals("https://media.example/clip.mp4", second.getString("actionData"));

        SignInTracker.getInstance().onBackground(activity);
        await(() -> backend.clients.isEmpty());
    }

    /** No socket without a signed-in user, and one socket however often the app comes to the foreground. */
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
    }
}
