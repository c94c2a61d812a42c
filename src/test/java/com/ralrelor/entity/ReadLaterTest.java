/*
 * Checks the read-later list. Entries come back newest first, one can be deleted by id, and the
 * whole list can be cleared.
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
public class ReadLaterTest {

    @Test
    public void addListDeleteClear() {
        long first = ReadLater.addReadLater("First", "https://a.example");
        long second = ReadLater.addReadLater("Second", "https://b.example");

        List<ReadLater> list = ReadLater.getReadLaterList();
        assertEquals(2, list.size());
        // The second add is listed first, so the list runs newest first; the cast selects the long
        // overload of assertEquals.
        assertEquals(second, (long) list.get(0).getId());
        assertEquals("https://a.example", list.get(1).url);

        ReadLater.deleteReadLater(first);
        assertEquals(1, ReadLater.getReadLaterList().size());

        ReadLater.clearReadLater();
        assertTrue(ReadLater.getReadLaterList().isEmpty());
    }
}
