/*
 * Checks the quick-access tiles. A fresh store comes seeded with six tiles, and a tile can be
 * renamed and pointed at a new URL. Once every tile is deleted the store stays empty instead of
 * reseeding, until a tile is added by hand.
 */
package com.ralrelor.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valretro.common.activity.DataTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestApplication.class)
public class QuickAccessTest {

    @Test
    public void seededOnceRenamedAndMoved() {
        List<QuickAccess> list = QuickAccess.getQuickAccessList();
        assertEquals(6, list.size());
        // The first seeded title is checked to pin down the seed order.
        assertEquals("Google", list.get(0).title);

        long id = list.get(0).getId();
        QuickAccess.rename(id, "Search");
        QuickAccess.updateUrl(id, "https://search.example");
        QuickAccess first = QuickAccess.getQuickAccessList().get(0);
        assertEquals("Search", first.title);
        assertEquals("https://search.example", first.url);

        for (QuickAccess item : QuickAccess.getQuickAccessList()) {
            QuickAccess.deleteQuickAccess(item.getId());
        }
        // Deleting every tile must not bring the seeded ones back on the next read.
        assertTrue(QuickAccess.getQuickAccessList().isEmpty());

        long added = QuickAccess.addQuickAccess("Mine", "https://mine.example");
        list = QuickAccess.getQuickAccessList();
        assertEquals(1, list.size());
        // The id that addQuickAccess returns is the row id seen in the list. The long cast picks
        // assertEquals(long, long) instead of comparing a boxed Long with an Object.
        assertEquals(added, (long) list.get(0).getId());
    }
}
