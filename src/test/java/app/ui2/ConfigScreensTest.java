/*
 * Tests the About screen and the group-link screen against a remote config stored under
 * Global_Config in setUp. Each test opens its screen, reads text views through text(), clicks a
 * labelled button and checks the intent that the screen started.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.common.util.KeyValueUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.res2.ViewIds;

/** About and WhatsApp group: screens that show what the remote config says. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryTestApp.class)
public class ConfigScreensTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // JSON with constant.email for the contact text and mailto, and a group object whose url
        // feeds the link text and the join intent.
        KeyValueUtil.put("Global_Config", "{\"constant\":{\"email\":\"help@ralrelor.example\"},"
                + "\"whatsAppGroup\":{\"url\":\"https://chat.whatsapp.example/join/abc\",\"qrcode\":\"https://cdn.example/qr.png\"}}");
    }

    private String text(ProxyHostActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionContactDeviceAndSendsFeedbackAndShare() {
        ProxyHostActivity screen = Screens.launch(c -> AboutActivity.launch(c));
        assertEquals("V1.0", text(screen, ViewIds.versionText));
        assertEquals("help@ralrelor.example", text(screen, ViewIds.emailText));
        // The device line must end with the model and release that Robolectric reports.
        assertTrue(text(screen, ViewIds.deviceInfoText).endsWith(Build.MODEL + " Android " + Build.VERSION.RELEASE));
        Screens.click(screen, "Feedback");
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals("mailto:help@ralrelor.example", mail.getDataString());
        // The feedback mail body carries the package name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Package: " + context.getPackageName()));
        Screens.click(screen, "Share");
        // Share starts a chooser; the actual share intent travels in its EXTRA_INTENT and carries
        // a store link built from the package name.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void whatsAppGroupShowsLinkAndJoins() {
        ProxyHostActivity screen = Screens.launch(c -> WhatsAppGroupActivity.launch(c));
        assertEquals("https://chat.whatsapp.example/join/abc", text(screen, ViewIds.groupLink));
        Screens.click(screen, "Join");
        // Join opens the configured link with ACTION_VIEW.
        Intent join = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertEquals("https://chat.whatsapp.example/join/abc", join.getDataString());
    }
}
