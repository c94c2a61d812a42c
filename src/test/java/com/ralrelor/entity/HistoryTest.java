/*
 * Checks browsing history. Entries are listed newest first with a limit and an optional filter,
 * deleted by id or cleared. Rows older than ninety days are expected to vanish when history is
 * read.
 */
package com.ralrelor.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Update;
import com.valretro.common.activity.DataTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.util.LockedDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestApplication.class)
public class HistoryTest {

    @Test
    public void addSearchDeleteClear() {
        History.addHistory("Kittens", "https://cats.example/a");
        History.addHistory("News", "https://news.example/b");
        History.addHistory("More cats", "https://cats.example/c");

        List<History> all = History.getHistory(10, null);
        assertEquals(3, all.size());
        assertEquals("More cats", all.get(0).title);
        // An empty filter acts like none, and a limit of 1 caps the list at one entry.
        assertEquals(1, History.getHistory(1, "").size());

        List<History> cats = History.getHistory(10, "cats");
        // Kittens matches only through its URL, so the filter is expected to search URLs as well
        // as titles.
        assertEquals(2, cats.size());
        assertEquals(1, History.getHistory(10, "News").size());

        History.delete(cats.get(0).getId());
        assertEquals(1, History.getHistory(10, "cats").size());

        History.clear();
        assertTrue(History.getHistory(10, null).isEmpty());
    }

    @Test
    public void rowsOlderThan90DaysArePurged() {
        History.addHistory("Old", "https://old.example");
        History.addHistory("New", "https://new.example");
        long old = History.getHistory(10, "Old").get(0).getId();
        // 91 days is 91 × 24 × 3600 × 1000 = 7,862,400,000 ms, one day past the window. The 91L
        // keeps the product in long, since it exceeds the int range.
        long ninetyOneDays = 91L * 24 * 3600 * 1000;
        // The row's time is set directly in the database, so the entry looks old without any
        // waiting.
        LockedDatabase.update(new Update(History.class)
                .set("time=?", System.currentTimeMillis() - ninetyOneDays).where("id=?", old));

        // One read happens before the checked read, so the purge may take place in either call.
        History.getHistory(10, null);
        List<History> left = History.getHistory(10, null);
        assertEquals(1, left.size());
        assertEquals("New", left.get(0).title);
    }
}
