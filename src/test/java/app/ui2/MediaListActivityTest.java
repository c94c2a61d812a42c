/*
 * Feeds the JSON an extract callback hands over into MediaListActivity and checks its three tabs.
 * It checks the item counts in the tab titles, the row data, the empty views, and what each row
 * button starts or reports. Before each test a Backend is started, the application prepared and
 * the screen launched, and the backend is stopped afterwards. Licence-gated actions are expected
 * to end with the REFUSED toast, and other actions are checked through the next intent the screen
 * started.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.ralrelor.component.MainActivity;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.common.videoplayer.VideoPlayerActivity;
import com.valretro.juicer.view.JListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import androidx.fragment.app.Fragment;
import app.browser.VfatApplication;
import app.res2.ViewIds;
import backend.Backend;

/** The media found on a page, as the extract flow hands it over, in MediaListActivity's three tabs. */
@RunWith(RobolectricTestRunner.class)
public class MediaListActivityTest {
    /**
     * The exact toast text the licence check shows when it refuses; tests compare toasts against
     * it verbatim.
     */
    private static final String REFUSED = "check license failed. please get app from Google Play Store.";
    /** The JSON __native__.onMediaExtract hands to the extract callback (JsBridge.extractMedia). */
    private static final String MEDIA = "{\"video\":[{\"url\":\"https://cdn.test/hd.mp4?t=1\",\"quality\":\"1080p\","
            + "\"headers\":{\"User-Agent\":\"UA-1\"}},{\"url\":\"https://cdn.test/seg1.ts?t=1\"},{\"url\":\"https://cdn.test/play.m3u8\"}],"
            + "\"img\":[{\"url\":\"https://cdn.test/a.png\"},{\"url\":\"https://cdn.test/b.gif\"}],\"audio\":[]}";
    /**
     * Records what the app sends: lastCode is read by request path and videos holds each reported
     * video as JSON.
     */
    private Backend backend;
    private Application app;
    private ProxyHostActivity screen;

    @Before
    public void openMediaList() throws Exception {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        VfatApplication.getInstance(app).prepare();
        // The title and page URL given here come back later: as the reported video's title and
        // url, as the player's Referer header, and in the feedback mail text.
        screen = Screens.launch(c -> MediaListActivity.launch(c, "Clips", "https://site.test/page", JSON.parseObject(MEDIA)));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Finds a tab's root view by the "type" argument each tab fragment carries ("video", "audio"
     * or "img"), and fails the test if no attached fragment has that type.
     */
    private View page(String type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.equals(f.getArguments().getString("type"))) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type);
    }

    /**
     * Every tab uses the same listView id, so the lookup starts from the tab's root to get that
     * tab's list.
     */
    private JListView list(String type) {
        return page(type).findViewById(ViewIds.listView);
    }

    /**
     * Takes the next started intent from Robolectric's record, or null if there is none. Each call
     * consumes one intent, so tests call it once per expected start.
     */
    private Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Browser opens go through MainActivity with a JSON "LaunchParam" extra. This asserts the
     * target class and returns the url field inside that JSON.
     */
    private static String launchUrl(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return JSON.parseObject(intent.getStringExtra("LaunchParam")).getString("url");
    }

    @Test
    public void extractIsLicenceGatedAndTheExtractedMediaFillTheTabs() {
        MainActivity.launchWithParam(app, null);
        // The main screen is built from the intent launchWithParam started, so it runs as the app
        // would open it.
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Screens.idle();
        main.findViewById(ViewIds.extract).performClick();
        // Without a licence, extract shows the refusal toast, and the backend records no code for
        // the extract path, so nothing was sent.
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertNull(backend.lastCode.get("/ralrelor/core/extract/v1"));

        TabLayout tabs = screen.findViewById(ViewIds.tabLayout);
        // The titles carry the number of listed items. MEDIA has three videos, but only two are
        // listed because the .ts segment does not appear. The audio array is empty, and both
        // images are listed.
        assertEquals("Video (2)", tabs.getTabAt(0).getText().toString());
        assertEquals("Audio (0)", tabs.getTabAt(1).getText().toString());
        assertEquals("Image (2)", tabs.getTabAt(2).getText().toString());
        JListView videos = list("video");
        assertEquals(2, videos.getAdapter().getCount());
        // displayUrl is the URL without its query string, while url keeps it; the player test
        // receives "?t=1" intact.
        assertEquals("https://cdn.test/hd.mp4", Screens.data(videos, 0).getString("displayUrl"));
        assertEquals("https://cdn.test/play.m3u8", Screens.data(videos, 1).getString("url"));
    }

    @Test
    public void theTabsOutliveARotationAndTheirFileGoesWhenTheScreenCloses() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MediaListActivity.launch(caller, "Clips", "https://site.test/page", JSON.parseObject(MEDIA));
        ActivityController<ProxyHostActivity> media = Robolectric.buildActivity(ProxyHostActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().recreate();
        // A rebuild from rotation alone must leave the screen open.
        assertFalse(media.get().isFinishing());
        assertEquals("Image (2)", ((TabLayout) media.get().findViewById(ViewIds.tabLayout)).getTabAt(2).getText().toString());
        // finish() marks the activity as finishing before the destroy, as a user closing it would;
        // only this kind of close is expected to remove the file.
        media.get().finish();
        media.pause().stop().destroy();
        // After a finishing destroy, intent_data.json must be gone from the cache folder.
        assertFalse(new java.io.File(app.getCacheDir(), "intent_data.json").exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void videoOpensInThePlayerWithItsHeaders() {
        Screens.tapRow(list("video"), 0);
        Intent player = started();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://cdn.test/hd.mp4?t=1", player.getStringExtra("url"));
        // The player gets the item's own headers plus a Referer set to the page URL passed at
        // launch.
        assertEquals(Map.of("User-Agent", "UA-1", "Referer", "https://site.test/page"), player.getSerializableExtra("headers"));
    }

    @Test
    public void videoDownloadIsReportedFirstThenAsksTheLicence() throws Exception {
        Screens.tapInRow(list("video"), 0, ViewIds.downloadButton);
        // The download report goes out before the licence check, and its result is delivered later
        // on the main thread. The test therefore polls until the refusal toast arrives.
        Screens.waitFor(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        // Exactly one video is reported, and it carries the page's title and URL rather than the
        // media URL.
        assertEquals(1, backend.videos.size());
        assertEquals("Clips", backend.videos.get(0).getString("title"));
        assertEquals("https://site.test/page", backend.videos.get(0).getString("url"));
        // The refusal starts no other screen.
        assertNull(started());
    }

    @Test
    public void imageDownloadAsksTheLicenceStraightAway() {
        Screens.tapInRow(list("img"), 1, ViewIds.downloadButton);
        // For images the refusal is already shown right after the tap, with no waiting, and
        // nothing is reported to the backend.
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertTrue(backend.videos.isEmpty());
    }

    @Test
    public void castOpensTheCastScreenWithTheVideo() {
        Screens.tapInRow(list("video"), 1, ViewIds.castButton);
        Intent cast = started();
        // Cast runs in ProxyHostActivity, so the hosted screen is named by the proxyClass extra
        // rather than by the intent's component.
        assertEquals(CastHelper.class.getName(), cast.getStringExtra("proxyClass"));
        assertEquals("https://cdn.test/play.m3u8", cast.getStringExtra("videoUrl"));
    }

    @Test
    public void searchByImageOpensTheBrowser() {
        Screens.tapInRow(list("img"), 0, ViewIds.imageSearchButton);
        // The image URL is percent-encoded into the image_url query parameter, and opening the
        // browser also finishes the media screen.
        assertEquals("https://images.google.com/searchbyimage?image_url=https%3A%2F%2Fcdn.test%2Fa.png", launchUrl(started()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void moreOpensWithSharesCopiesAndShowsTheUrl() {
        JListView images = list("img");
        // The more button is tapped again before every item so that Screens.menu reads a freshly
        // opened popup each time.
        Screens.tapInRow(images, 1, ViewIds.moreButton);
        Screens.menu("Open With");
        // Open With and Share wrap their intent in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent open = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://cdn.test/b.gif", open.getDataString());
        Screens.tapInRow(images, 1, ViewIds.moreButton);
        Screens.menu("Share");
        assertEquals("https://cdn.test/b.gif", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Screens.tapInRow(images, 1, ViewIds.moreButton);
        Screens.menu("Copy");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://cdn.test/b.gif", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copy puts the raw URL on the clipboard and confirms with a toast.
        assertEquals("copy success", ShadowToast.getTextOfLatestToast());
        Screens.tapInRow(images, 1, ViewIds.moreButton);
        Screens.menu("Show URL");
        // Show URL opens a dialog whose message begins with the URL.
        assertTrue(Screens.dialogText().startsWith("https://cdn.test/b.gif"));
    }

    @Test
    public void feedbackMailsTheContactAndManualOpensInTheBrowser() {
        View video = page("video");
        video.findViewById(ViewIds.feedbackButton).performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vfat.example", mail.getDataString());
        assertEquals("Ralrelor Browser Extract Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Feedback opens a mailto intent whose body begins with the page URL given at launch.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("I can't extract medias on the page: https://site.test/page\n"));
        video.findViewById(ViewIds.manualButton).performClick();
        assertEquals("https://api.browser-service.example/manual", launchUrl(started()));
        // Manual opens in the browser through MainActivity and finishes this screen, as image
        // search does.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyTabShowsItsEmptyView() {
        // The audio tab has no items, so its empty view shows and its list is hidden. The video
        // tab has two items, so its empty view is gone.
        assertEquals(View.VISIBLE, page("audio").findViewById(ViewIds.emptyView).getVisibility());
        assertEquals(View.GONE, list("audio").getVisibility());
        assertEquals(View.GONE, page("video").findViewById(ViewIds.emptyView).getVisibility());
    }
}
