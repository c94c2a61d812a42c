/*
 * Checks search engines, starting from three default engines with exactly one current. A custom
 * engine is added, made current, updated and deleted, and getSearchUrl fills the encoded query
 * into its template. A second test expects default engines to survive deletion, so getCurrent
 * still has an engine to return.
 */
package com.ralrelor.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valretro.common.activity.DataTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestApplication.class)
public class SearchEngineTest {

    @Test
    public void addMakeCurrentDelete() {
        assertEquals("Google", SearchEngine.getCurrent().title);
        // The space in cute cats becomes +, as form URL encoding does.
        assertEquals("https://www.google.com/search?q=cute+cats", SearchEngine.getCurrent().getSearchUrl("cute cats"));

        long id = SearchEngine.add("Mine", "https://mine.example/?s=%s", true);
        SearchEngine.setCurrent(id);
        assertEquals("Mine", SearchEngine.getCurrent().title);
        // Making a new engine current clears the flag on the old one, leaving a single isCurrent
        // of 1.
        assertEquals(1, SearchEngine.getList().stream().filter(e -> e.isCurrent == 1).count());

        SearchEngine.update(id, "Mine 2", "https://mine.example/find?q=");
        // The updated template has no %s, so the encoded query is appended at the end; & is
        // encoded as %26, giving a%26b.
        assertEquals("https://mine.example/find?q=a%26b", SearchEngine.get(id).getSearchUrl("a&b"));

        SearchEngine.delete(id);
        assertNull(SearchEngine.get(id));
        // Deleting the current engine makes getCurrent fall back to the first default.
        assertEquals("Google", SearchEngine.getCurrent().title);
    }

    @Test
    public void defaultEnginesStaySoCurrentIsNeverNull() {
        List<SearchEngine> list = SearchEngine.getList();
        assertEquals(3, list.size());
        for (SearchEngine engine : list) {
            SearchEngine.delete(engine.getId());
        }
        assertEquals(3, SearchEngine.getList().size());
        // Setting an id that matches no engine still leaves getCurrent returning the first listed
        // engine.
        SearchEngine.setCurrent(-1);
        assertEquals(list.get(0).title, SearchEngine.getCurrent().title);
    }
}
