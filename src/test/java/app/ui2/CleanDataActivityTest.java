/*
 * Checks that each checkbox of the clean-data screen clears only its own kind of data. setUp seeds
 * one history entry, a file in the cache folder, an offline page and a downloaded file under the
 * files folder, and a cookie, then opens the screen. only() ticks one of the six boxes, unticks
 * the rest, presses the button and requires the finish toast. Each test then checks what went and
 * what stayed.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;
import android.widget.CheckBox;

import com.ralrelor.entity.History;
import com.valretro.common.proxy.ProxyHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.res2.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryTestApp.class)
public class CleanDataActivityTest {
    private Context context;
    private ProxyHostActivity screen;
    private File cached;
    private File offline;
    private File download;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        History.addHistory("Example", "https://a.example/");
        // One file in each place the screen treats differently: the cache, the offline pages, and
        // downloads.
        cached = new File(context.getCacheDir(), "intent_data.json");
        offline = new File(context.getFilesDir(), "offline/page_1.mht");
        download = new File(context.getFilesDir(), "Download/video.mp4");
        for (File f : new File[]{cached, offline, download}) {
            // The offline and Download subfolders must exist first; assertTrue fails setup if a
            // file is already there.
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        CookieManager.getInstance().setCookie("https://a.example/", "sid=1");
        screen = Screens.launch(c -> CleanDataActivity.start(c));
    }

    /**
     * Sets each of the six boxes to checked only when its id equals checkId, then runs the clean
     * and requires the toast that says it finished.
     */
    private void only(int checkId) {
        int[] ids = {ViewIds.clearHistoryCheck, ViewIds.clearFilesCheck, ViewIds.clearCookiesCheck,
                ViewIds.clearFormDataCheck, ViewIds.clearWebStorageCheck, ViewIds.clearWebCacheCheck};
        for (int id : ids) {
            ((CheckBox) screen.findViewById(id)).setChecked(id == checkId);
        }
        Screens.click(screen, "Clean Data");
        assertEquals("clean finish", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyOnly() {
        only(ViewIds.clearHistoryCheck);
        // A limit of 10 is enough to see the single seeded entry or none.
        assertEquals(0, History.getHistory(10, null).size());
        assertTrue(cached.exists());
        assertEquals("sid=1", CookieManager.getInstance().getCookie("https://a.example/"));
    }

    @Test
    public void filesOnlyKeepsDownloads() {
        only(ViewIds.clearFilesCheck);
        // Cache and offline files go, while the cache folder itself, the download and the history
        // entry stay.
        assertFalse(cached.exists());
        assertFalse(offline.exists());
        assertTrue(context.getCacheDir().exists());
        assertTrue(download.exists());
        assertEquals(1, History.getHistory(10, null).size());
    }

    @Test
    public void cookiesOnly() {
        only(ViewIds.clearCookiesCheck);
        assertNull(CookieManager.getInstance().getCookie("https://a.example/"));
        assertTrue(cached.exists());
    }

    @Test
    public void webOptionsLeaveTheRest() {
        // Three separate runs, one per web option; afterwards the history entry and the cache file
        // must both remain.
        only(ViewIds.clearFormDataCheck);
        only(ViewIds.clearWebStorageCheck);
        only(ViewIds.clearWebCacheCheck);
        assertEquals(1, History.getHistory(10, null).size());
        assertTrue(cached.exists());
    }
}
