/*
 * Robolectric tests of the licence check, using the placeholder public key so every verification
 * is refused. Without a stored answer, the launch action is held back and a prompt leads to the
 * store page. With a stored answer, the launch runs at once and the refused background re-check
 * stays silent. verifyLicenseResponse is also called directly to show where it fails.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.licensing.util.Base64DecoderException;
import com.valretro.common.activity.FrameTestApplication;
import com.valretro.common.util.KeyValueUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import app.res.ResIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class LicenseManagerTest {
    // The placeholder key VfatApplication.getPublicKey() answers; no key is made for the check.
    private static final String KEY = "YOUR_LICENSE_PUBLIC_KEY";
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.valretro.vfat";
    private Activity activity;
    /**
     * Counts how often the launch action ran; each test gets a new instance, so it starts at zero.
     */
    private final AtomicInteger launches = new AtomicInteger();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void checkIsRefusedAndThePromptOpensTheStore() {
        LicenseManager.checkLicense(activity, KEY, STORE, launches::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();

        // With nothing stored, the launch waits for the check, and a refused check never runs it.
        assertEquals(0, launches.get());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(((TextView) prompt.findViewById(ResIds.MESSAGE_TEXT_ID)).getText().toString()
                .startsWith("App license verification failed."));
        // Confirming the prompt opens the store address passed to checkLicense as a view intent,
        // still without launching.
        prompt.findViewById(ResIds.CONFIRM_BUTTON_ID).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertEquals(0, launches.get());
    }

    @Test
    public void storedLicenceLaunchesAtOnceButDoesNotPassVerification() {
        // A stored signed answer in the pipe-separated form with an extras part after the colon;
        // together with a stored signature it lets checkLicense launch at once.
        KeyValueUtil.put("License_SignedData", "0|42|com.valretro.vfat|1|user|1700000000000:VT=1700000000000&GR=10");
        KeyValueUtil.put("License_Signature", "c2lnbmF0dXJl");
        LicenseManager.checkLicense(activity, KEY, STORE, launches::incrementAndGet);
        // The launch runs inside checkLicense itself, before the looper is idled.
        assertEquals(1, launches.get());
        shadowOf(Looper.getMainLooper()).idle();
        // The background re-check is refused too, but says nothing.
        assertEquals(1, launches.get());
        // getLatestDialog stays null, so no prompt was created at any point in this test.
        assertNull(ShadowDialog.getLatestDialog());

        // The stored answer parses, but the placeholder key is no Base64.
        assertThrows(Base64DecoderException.class, () -> LicenseManager.verifyLicenseResponse(KEY));
        // Cut to three fields, the stored answer fails to parse before the key is used, giving
        // IllegalArgumentException instead of the Base64 error.
        KeyValueUtil.put("License_SignedData", "0|42|com.valretro.vfat");
        assertThrows(IllegalArgumentException.class, () -> LicenseManager.verifyLicenseResponse(KEY));
    }
}
