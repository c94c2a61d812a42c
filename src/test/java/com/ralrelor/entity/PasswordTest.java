/*
 * Checks saved passwords, with one entry per site. Saving again for a site replaces its password,
 * and entries can be looked up by site, matched exactly, deleted by site or cleared.
 */
package com.ralrelor.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valretro.common.activity.DataTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestApplication.class)
public class PasswordTest {

    @Test
    public void onePerSiteLookedUpAndDeleted() {
        Password.addPassword("a.example", "ann", "one");
        Password.addPassword("a.example", "ann", "two");
        Password.addPassword("b.example", "bob", "pw");

        // Two saves for a.example leave a single entry, so the list holds 2 rather than 3.
        assertEquals(2, Password.getPasswordList().size());
        assertEquals("two", Password.getPassword("a.example").password);
        assertTrue(Password.exists("a.example", "ann", "two"));
        // exists needs the current password; the replaced one no longer matches.
        assertFalse(Password.exists("a.example", "ann", "one"));

        // Deleting one site leaves the entries of other sites in place.
        Password.deletePassword("a.example");
        assertNull(Password.getPassword("a.example"));
        assertEquals("bob", Password.getPassword("b.example").username);

        Password.clear();
        assertTrue(Password.getPasswordList().isEmpty());
    }
}
