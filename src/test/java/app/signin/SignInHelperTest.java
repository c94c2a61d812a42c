package app.signin;

import static app.signin.AccountTestApp.await;
import static app.signin.AccountTestApp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralrelor.core.UserInfo;
import com.ralrelor.entity.AdblockRule;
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
        backend = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** As MainActivity.fetchRemoteConfig: fetched, saved over the asset, scripts refreshed; unchanged, it comes from the cache. */
    @Test
    public void remoteConfigFetchedSavedAndScriptsRefreshed() {
        assertEquals("support@vfat.example", ScriptManager.getContactEmail(activity));
        backend.config.getJSONObject("constant").put("email", "remote@vfat.example");
        JSONObject data = post(activity, CONFIG, null, true);
        assertEquals(200, (int) backend.lastCode.get("/ralrelor/core/config/v2"));
        ScriptManager.saveGlobalConfig(data.getString("config"));
        assertEquals("remote@vfat.example", ScriptManager.getContactEmail(activity));

        String[] rules = new String[1];
        ScriptManager.updateScript(activity, ScriptManager.getJsonObject(activity, "script").getString("adblockRule"), s -> rules[0] = s);
        await(() -> rules[0] != null);
        AdblockRule.init(activity);
        assertTrue(AdblockRule.canBlock("https://ads.example/banner.js"));
        assertFalse(AdblockRule.canBlock("https://news.example/"));

        JSONObject again = post(activity, CONFIG, null, true);
        assertEquals(304, (int) backend.lastCode.get("/ralrelor/core/config/v2"));
        assertEquals(data.getString("config"), again.getString("config"));
    }

    @Test
    public void searchEnginePresets() {
        JSONArray presets = post(activity, "https://backend.example/ralrelor/core/searchEngineList/v1", null, true)
                .getJSONArray("searchEngineArray");
        assertEquals("Google", presets.getJSONObject(0).getString("name"));
        assertTrue(presets.getJSONObject(0).getString("url").startsWith("https://"));
    }

    @Test
    public void notLoggedInAnswerSignsOutAndOpensSignIn() {
        UserInfo stale = new UserInfo();
        stale.sid = "expired";
        AdBlockSettings.saveUser(stale);
        SignInHelper.signIn(activity, "https://api.vendor.example/push/action/clientList/v1", null, AccountTestApp.quiet(), null);
        await(() -> AdBlockSettings.getUserInfo() == null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        Intent expected = ActivityProxy.createIntent(activity, SignInActivity.class);
        assertEquals(expected.getComponent(), next.getComponent());
        assertEquals(String.valueOf(expected.getExtras()), String.valueOf(next.getExtras()));
    }

    @Test
    public void errorsShownByTheErrorHandler() {
        JSONObject user = new JSONObject();
        user.put("systemUserId", "u1");
        backend.sessions.put("s1", user);
        UserInfo signedIn = new UserInfo();
        signedIn.sid = "s1";
        AdBlockSettings.saveUser(signedIn);
        JSONObject params = new JSONObject();
        params.put("clientId", "nobody");
        params.put("content", "hi");
        SignInHelper.signIn(activity, "https://api.vendor.example/ralrelor/core/sendContent/v1", params, AccountTestApp.quiet(), null);
        await(() -> "device not found".equals(ShadowToast.getTextOfLatestToast()));

        backend.stop();
        SignInHelper.signIn(activity, CONFIG, null, AccountTestApp.quiet(), null);
        await(() -> "request failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
