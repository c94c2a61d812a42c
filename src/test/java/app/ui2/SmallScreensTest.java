/*
 * Checks several small screens. The QR code screen's image must decode back to the URL it was
 * given, and the upgrade button must open a store page. The default-browser guide picks its panel,
 * its action, or closing at once, from the package the system reports as default, which
 * Screens.systemAnswers sets before each guide is launched.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.valretro.common.proxy.ProxyHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import app.res2.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryTestApp.class)
public class SmallScreensTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void qrCodeOfUrl() throws Exception {
        ProxyHostActivity screen = Screens.launch(c -> QrCodeActivity.launch(c, "https://a.example/page"));
        // The bitmap is taken from the ImageView's drawable, so the check covers what the screen
        // actually shows.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) screen.findViewById(ViewIds.qrImage)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies all width × height ARGB pixels row by row, with a stride equal to the width, into
        // the int array that RGBLuminanceSource takes.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // PURE_BARCODE tells the reader the image holds only an unrotated code with nothing around
        // it, which suits a generated bitmap.
        Result result = new QRCodeReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        assertEquals("https://a.example/page", result.getText());
    }

    @Test
    public void upgradeOpensTheProStorePage() {
        ProxyHostActivity screen = Screens.launch(c -> UpgradeActivity.launch(c));
        Screens.click(screen, "Get Pro on Google Play");
        Intent store = shadowOf(screen).getNextStartedActivity();
        // The store intent's data must name the pro package.
        assertTrue(store.getDataString().contains("com.valretro.vfat.pro"));
    }


    @Test
    public void defaultBrowserGuideWithoutADefault() {
        // When the system reports android as the handler, getDefaultBrowserPackage returns null,
        // so the guide treats it as no default set.
        Screens.systemAnswers("android");
        assertNull(DefaultBrowserActivity.getDefaultBrowserPackage(context));
        ProxyHostActivity screen = Screens.launch(c -> DefaultBrowserActivity.launch(c));
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.noDefaultBrowserPanel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(ViewIds.defaultBrowserPanel).getVisibility());
        Screens.click(screen, "Set Default");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals("http://ralrelor/default", chooser.getDataString());
    }

    @Test
    public void defaultBrowserGuideWithAnotherDefault() {
        Screens.systemAnswers("com.other.browser");
        ProxyHostActivity screen = Screens.launch(c -> DefaultBrowserActivity.launch(c));
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.defaultBrowserPanel).getVisibility());
        Screens.click(screen, "Clear Default");
        // With another browser as the default, Clear Default must open a package: URI that names
        // that browser.
        assertEquals("package:com.other.browser", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void defaultBrowserGuideClosesWhenThisIsTheDefault() {
        // When this app is already the default, the guide finishes during launch and shows
        // nothing.
        Screens.systemAnswers(context.getPackageName());
        assertTrue(Screens.launch(c -> DefaultBrowserActivity.launch(c)).isFinishing());
    }
}
