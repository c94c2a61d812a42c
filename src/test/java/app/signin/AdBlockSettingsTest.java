/*
 * Robolectric tests of the stored browser settings and the signed-in user, run on a data test
 * application. Defaults are read first, then changes are written and the database is initialised
 * again to show the values persist. The user tests show that saving, clearing the token and
 * clearing the user all act on one stored value.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrelor.core.UserInfo;
import com.valretro.common.activity.DataTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util.LockedDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestApplication.class)
public class AdBlockSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsSurviveReloadOfTheStore() {
        // Defaults on a fresh store: bottom toolbar, scale 100, ad blocking, scripts, cookies and
        // images all on, and not in tablet mode.
        assertEquals("Bottom", AdBlockSettings.getToolbarPosition(context));
        assertEquals(100, AdBlockSettings.getPageScale());
        assertTrue(AdBlockSettings.isAdBlockEnabled());
        assertTrue(AdBlockSettings.isJavascriptEnabled() && AdBlockSettings.isCookieEnabled() && AdBlockSettings.isImageEnabled());
        assertFalse(AdBlockSettings.isTablet(context));

        AdBlockSettings.setToolbarPosition("Top");
        AdBlockSettings.setPageScale(120);
        AdBlockSettings.setAdBlockEnabled(false);
        AdBlockSettings.setDeviceMode("Tablet");
        AdBlockSettings.setUserAgent("iPad");
        AdBlockSettings.setDarkMode("Dark");

        // The reads below follow a fresh initDatabase, as after a restart.
        LockedDatabase.initDatabase(context);

        assertEquals("Top", AdBlockSettings.getToolbarPosition());
        assertEquals(120, AdBlockSettings.getFontScale());
        assertFalse(AdBlockSettings.isAdBlockEnabled());
        // setDeviceMode("Tablet") is what turns isTablet true here.
        assertTrue(AdBlockSettings.isTablet(context));
        assertEquals("iPad", AdBlockSettings.getUserAgent());
        assertEquals("Dark", AdBlockSettings.getDarkMode(context));
    }

    @Test
    public void signedInUserIsOneValue() {
        assertNull(AdBlockSettings.getCurrentUser());
        UserInfo user = new UserInfo();
        user.sid = "s1";
        user.name = "Ann";
        // saveUser stores the whole user, and both getUserInfo and getCurrentUser read that one
        // value back.
        AdBlockSettings.saveUser(user);
        assertEquals("s1", AdBlockSettings.getUserInfo().sid);
        assertEquals("Ann", AdBlockSettings.getCurrentUser().name);

        // Clearing the session token alone is enough for getUserInfo to report no signed-in user.
        AdBlockSettings.setSessionToken(null);
        assertNull(AdBlockSettings.getUserInfo());

        AdBlockSettings.saveUser(user);
        // setUserInfo(null) clears the same value getCurrentUser reads.
        AdBlockSettings.setUserInfo(null);
        assertNull(AdBlockSettings.getCurrentUser());
    }
}
