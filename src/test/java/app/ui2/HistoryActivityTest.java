/*
 * Tests the history screen over three entries: one inserted directly with a time one day back, and
 * two added now. setUp opens a caller screen and starts history for a result with a callback that
 * stores the chosen URL in picked. It then waits for five rows: a day header and two entries for
 * today, then a header and one entry for yesterday. Tests search, tap rows, use the row menu and
 * clear all, checking both the list and the stored history.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralrelor.entity.History;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.juicer.view.JListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.res2.ViewIds;
import app.util.DateUtils;
import app.util.LockedDatabase;

/**
 * History's jobs. Waits here, outside the test sources, until HistoryActivity joins the build with
 * LinkOpener (its "Send to" goes to SendTextActivity, in the browser's cycle); then it moves to
 * src/test/java/app/ui2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryTestApp.class)
public class HistoryActivityTest {
    private ProxyHostActivity caller;
    private ProxyHostActivity screen;
    private String picked;

    @Before
    public void setUp() throws Exception {
        History old = new History();
        old.title = "Old news";
        old.url = "https://news.example/old";
        // 24 * 3600 * 1000L is 86,400,000 ms; the L keeps the product long.
        old.time = System.currentTimeMillis() - 24 * 3600 * 1000L;
        LockedDatabase.insert(old);
        History.addHistory("Example A", "https://a.example/x");
        History.addHistory("Example B", "https://b.example/y");
        // A caller screen that only serves to receive history's result.
        caller = Screens.open(ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), UpgradeActivity.class));
        HistoryActivity.startActivity(caller, url -> picked = url);
        screen = Screens.openForResult(caller);
        // Rows: today's header, Example B, Example A, yesterday's header, Old news.
        Screens.waitFor(() -> Screens.count(screen) == 5);
    }

    private JListView list() {
        return Screens.list(screen);
    }

    @Test
    public void listsByDayNewestFirst() {
        String today = DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
        String yesterday = DateUtils.formatDate(System.currentTimeMillis() - 24 * 3600 * 1000L, "yyyy-MM-dd");
        // Within a day the newest entry comes first, so B, added last, precedes A.
        String[] titles = {today, "Example B", "Example A", yesterday, "Old news"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], Screens.data(list(), i).getString("title"));
        }
    }

    @Test
    public void keywordSearch() throws Exception {
        EditText input = screen.findViewById(ViewIds.searchInput);
        // Searching "b.example" leaves one header and the matching entry at index 1.
        input.setText("b.example");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.waitFor(() -> Screens.count(screen) == 2);
        assertEquals(2, Screens.count(screen));
        assertEquals("https://b.example/y", Screens.data(list(), 1).getString("url"));
    }

    @Test
    public void openReturnsUrlAndHeadersDoNot() {
        // Row 0 is a header and keeps the screen open; row 2 is Example A, which finishes it, and
        // deliver passes the result to the callback.
        Screens.tapRow(list(), 0);
        assertFalse(screen.isFinishing());
        Screens.tapRow(list(), 2);
        assertTrue(screen.isFinishing());
        Screens.deliver(caller, screen);
        assertEquals("https://a.example/x", picked);
    }

    @Test
    public void moreFromThisSite() throws Exception {
        // Row 4 is Old news; this menu item fills the search with its host, leaving a header and
        // that entry.
        Screens.tapInRow(list(), 4, ViewIds.moreButton);
        Screens.menu("More from this Site");
        Screens.waitFor(() -> Screens.count(screen) == 2);
        assertEquals("news.example", ((EditText) screen.findViewById(ViewIds.searchInput)).getText().toString());
        assertEquals("Old news", Screens.data(list(), 1).getString("title"));
    }

    @Test
    public void deleteOne() throws Exception {
        Screens.tapInRow(list(), 4, ViewIds.moreButton);
        // Deleting Old news removes its day header too, so 3 rows and 2 stored entries remain.
        Screens.menu("Delete this History");
        Screens.waitFor(() -> Screens.count(screen) == 3);
        assertEquals(3, Screens.count(screen));
        assertEquals(2, History.getHistory(500, null).size());
    }

    @Test
    public void clearAllAsksFirst() throws Exception {
        Screens.click(screen, "Clear All");
        // Declining keeps all three entries; confirming on the second try empties both the list
        // and the store.
        Screens.answer(false);
        assertEquals(3, History.getHistory(500, null).size());
        Screens.click(screen, "Clear All");
        Screens.answer(true);
        Screens.waitFor(() -> Screens.count(screen) == 0);
        assertEquals(0, Screens.count(screen));
        assertEquals(0, History.getHistory(500, null).size());
    }
}
