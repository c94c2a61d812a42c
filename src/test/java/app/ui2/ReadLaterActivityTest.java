/*
 * Opens the read-later list for a result from a hosted caller screen and checks what tapping does.
 * An entry with a URL finishes the screen, returns its URL to the callback and is removed from
 * storage. An entry with an empty URL leaves the screen open and is only dropped from the list.
 * Clear All empties both after confirmation.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrelor.entity.ReadLater;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.juicer.view.JListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryTestApp.class)
public class ReadLaterActivityTest {
    private ProxyHostActivity caller;
    private ProxyHostActivity screen;
    private String picked;

    @Before
    public void setUp() {
        ReadLater.addReadLater("Article", "https://read.example/a");
        ReadLater.addReadLater("Note", "");
        // The caller is a real hosted screen, so the list can be started from it for a result.
        caller = Screens.open(ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), UpgradeActivity.class));
        // The callback stores the URL the list returns in picked.
        ReadLaterActivity.startActivity(caller, url -> picked = url);
        // Must follow startActivity, because openForResult reads the request that call just made.
        screen = Screens.openForResult(caller);
    }

    @Test
    public void openReturnsAndRemoves() {
        JListView list = Screens.list(screen);
        assertEquals(2, Screens.count(screen));
        Screens.tapRow(list, Screens.find(list, "title", "Article"));
        assertTrue(screen.isFinishing());
        // picked is set only once the finished screen's result is delivered back to the caller.
        Screens.deliver(caller, screen);
        assertEquals("https://read.example/a", picked);
        assertEquals(1, ReadLater.getReadLaterList().size());
    }

    @Test
    public void entryWithoutUrlIsRemovedFromTheList() {
        JListView list = Screens.list(screen);
        Screens.tapRow(list, Screens.find(list, "title", "Note"));
        assertFalse(screen.isFinishing());
        assertEquals(1, Screens.count(screen));
        // -1 from Screens.find means no row holds that title any more.
        assertEquals(-1, Screens.find(list, "title", "Note"));
    }

    @Test
    public void clearAll() {
        Screens.click(screen, "Clear All");
        Screens.answer(true);
        assertEquals(0, Screens.count(screen));
        assertEquals(0, ReadLater.getReadLaterList().size());
    }
}
