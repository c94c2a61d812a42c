/*
 * Checks CSS selectors stored per host. Adding the same host and selector twice keeps one row,
 * lists are filtered by host, and a row can have its selector changed or be deleted by id.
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
public class DomBlockTest {

    @Test
    public void selectorsPerHostWithoutDuplicates() {
        DomBlock.addDomBlock("a.example", ".ad");
        DomBlock.addDomBlock("a.example", ".ad");
        DomBlock.addDomBlock("a.example", "#banner");
        DomBlock.addDomBlock("b.example", ".popup");

        List<DomBlock> list = DomBlock.getDomBlockList("a.example");
        assertEquals(2, list.size());
        assertEquals("b.example", DomBlock.getDomBlockList("b.example").get(0).host);

        // The test does not fix which row comes first. Whichever it is gets the new selector and
        // the other is deleted, so exactly one .sponsor row is left either way.
        DomBlock.updateSelector(list.get(0).getId(), ".sponsor");
        DomBlock.deleteDomBlock(list.get(1).getId());
        list = DomBlock.getDomBlockList("a.example");
        assertEquals(1, list.size());
        assertEquals(".sponsor", list.get(0).selector);
        // A host with no rows yields an empty list, not null.
        assertTrue(DomBlock.getDomBlockList("c.example").isEmpty());
    }
}
