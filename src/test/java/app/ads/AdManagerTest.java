/*
 * Robolectric tests of the ad setup. A saved global config is installed by running the
 * application's onCreate again, then a banner view and an interstitial are checked against it. The
 * unit ids are reset before each test, so no test sees ids from another.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.valretro.ad.api.BannerAdView;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.vfat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import app.ads.api.AdManager;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The unit ids are static, so they are cleared here; otherwise an earlier test's install
        // could decide this test's result.
        AdManager.setBannerUnitId(null);
        AdManager.setInterstitialUnitId(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The application starts again on the given saved config, as RalrelorApplicationImpl installs the ads. */
    private void install(String config) {
        KeyValueUtil.put("Global_Config", config);
        // Running onCreate again makes the application read the config just stored, and idling the
        // main looper lets posted setup work finish.
        RuntimeEnvironment.getApplication().onCreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BannerAdView placeBanner() {
        // The banner is built from inflation attributes, with bannerPosition given as a layout
        // file would give it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bannerPosition, "2").build();
        return new BannerAdView(activity, attrs);
    }

    @Test
    public void bannerLoadsTheConfiguredUnitAndIsHiddenWhenNoAdFills() {
        install("{\"ad\":{\"admob\":{\"interstitial\":\"unit-i\",\"banner\":\"unit-b\"}}}");
        BannerAdView banner = placeBanner();
        assertEquals(View.VISIBLE, banner.getVisibility());
        AdView adView = (AdView) banner.getChildAt(0);
        assertEquals("unit-b", adView.getAdUnitId());

        // Idling lets the load attempt finish; with no ad served in the test, the inner AdView
        // ends up hidden while the banner itself was visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    public void bannerIsHiddenWithoutUnitId() {
        install("{\"ad\":{\"admob\":{\"interstitial\":\"\",\"banner\":\"\"}}}");
        BannerAdView banner = placeBanner();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());

        // An empty config, with no ad section at all, hides a new banner just as empty unit ids
        // do.
        install("{}");
        assertEquals(View.GONE, placeBanner().getVisibility());
    }

    @Test
    public void interstitialBeforeAnActionShowsNoAdAndTheActionRunsOnce() {
        install("{\"ad\":{\"admob\":{\"interstitial\":\"unit-i\",\"banner\":\"unit-b\"}}}");
        AtomicInteger runs = new AtomicInteger();
        AdManager.showInterstitial(activity, runs::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();

        // The action runs exactly once and no ad activity is started before it.
        assertEquals(1, runs.get());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
