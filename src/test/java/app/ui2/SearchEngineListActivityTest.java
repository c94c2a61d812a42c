/*
 * Checks the search engine list: the built-in engines plus one custom engine added in setUp.
 * Tapping a row opens a menu of actions, engines are added and edited through the edit screen, and
 * the current engine cannot be deleted. After each action the stored state is read back through
 * SearchEngine by title or by the custom engine's id.
 */
package app.ui2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.ralrelor.entity.SearchEngine;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.juicer.view.JListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.res2.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryTestApp.class)
public class SearchEngineListActivityTest {
    private ProxyHostActivity screen;
    private long custom;

    @Before
    public void setUp() {
        // The list is read once before the custom engine is added, and the screen then shows four
        // rows.
        SearchEngine.getList();
        // The id add returns lets the tests read the custom engine back after edits or check that
        // it is gone.
        custom = SearchEngine.add("Docs", "https://docs.example/?q=%s", true);
        screen = Screens.launch(c -> SearchEngineListActivity.launch(c));
    }

    private JListView list() {
        return Screens.list(screen);
    }

    private int row(String title) {
        // Rows are found by title, so their order does not matter; -1 means no row has that title.
        return Screens.find(list(), "title", title);
    }

    /** Fills the edit screen and saves. */
    private void save(ProxyHostActivity edit, String name, String url) {
        ((EditText) edit.findViewById(ViewIds.titleView1)).setText(name);
        ((EditText) edit.findViewById(ViewIds.groupLink)).setText(url);
        // Taps the Save button by its text.
        Screens.click(edit, "Save");
    }

    @Test
    public void listedAndMadeDefault() {
        assertEquals(4, Screens.count(screen));
        View google = Screens.row(list(), row("Google"));
        // The current engine's row shows its more button and carries isCurrent true.
        assertEquals(View.VISIBLE, google.findViewById(ViewIds.moreButton).getVisibility());
        assertTrue(Screens.data(list(), row("Google")).getBooleanValue("isCurrent"));
        Screens.tapRow(list(), row("Bing"));
        // The built-in engine that is not current offers Make Default alone, whereas the custom
        // Docs row also offers Edit and Delete.
        assertArrayEquals(new String[]{"Make Default"}, Screens.menuItems());
        Screens.menu("Make Default");
        // Making an engine default both stores it as current and moves the isCurrent flag to its
        // row.
        assertEquals("Bing", SearchEngine.getCurrent().title);
        assertTrue(Screens.data(list(), row("Bing")).getBooleanValue("isCurrent"));
    }

    @Test
    public void addedAndEdited() {
        Screens.click(screen, "Add");
        ProxyHostActivity add = Screens.open(shadowOf(screen).getNextStartedActivity());
        save(add, " ", "https://wiki.example/?s=%s");
        // A blank name is refused with a "not null" toast and the edit screen stays open; with a
        // name filled in, Save stores the engine and finishes the screen.
        assertEquals("not null", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        save(add, "Wiki", "https://wiki.example/?s=%s");
        assertTrue(add.isFinishing());
        // The list is launched again so the newly saved engine appears as a row.
        screen = Screens.launch(c -> SearchEngineListActivity.launch(c));
        assertEquals("https://wiki.example/?s=%s", Screens.data(list(), row("Wiki")).getString("url"));
        Screens.tapRow(list(), row("Docs"));
        Screens.menu("Edit");
        ProxyHostActivity edit = Screens.open(shadowOf(screen).getNextStartedActivity());
        // Edit opens the edit screen filled with the engine's stored values.
        assertEquals("Docs", ((EditText) edit.findViewById(ViewIds.titleView1)).getText().toString());
        save(edit, "Docs 2", "https://docs.example/find?q=%s");
        assertTrue(edit.isFinishing());
        assertEquals("Docs 2", SearchEngine.get(custom).title);
        assertEquals("https://docs.example/find?q=%s", SearchEngine.get(custom).url);
    }

    @Test
    public void deletedButNotTheCurrent() {
        Screens.tapRow(list(), row("Docs"));
        Screens.menu("Make Default");
        Screens.tapRow(list(), row("Docs"));
        Screens.menu("Delete");
        // Deleting the current engine is refused with a toast and the engine stays stored.
        assertEquals("this is current search engine", ShadowToast.getTextOfLatestToast());
        assertNotNull(SearchEngine.get(custom));
        Screens.tapRow(list(), row("Google"));
        Screens.menu("Make Default");
        Screens.tapRow(list(), row("Docs"));
        // Once another engine is current, Delete removes the custom engine from the store and the
        // list, with no confirmation dialog.
        Screens.menu("Delete");
        assertNull(SearchEngine.get(custom));
        assertEquals(-1, row("Docs"));
    }
}
