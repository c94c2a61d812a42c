/*
 * Checks the password list screen against two stored entries. Rows show each entry's site and
 * username, a long press deletes one entry only after confirmation, and Clear All removes every
 * entry after confirmation. Each test runs in LibraryTestApp and stores the entries before
 * launching.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralrelor.entity.Password;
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
public class PasswordListActivityTest {
    private ProxyHostActivity screen;

    @Before
    public void setUp() {
        Password.addPassword("mail.example", "ann", "secret1");
        Password.addPassword("shop.example", "bob", "secret2");
        screen = Screens.launch(c -> PasswordListActivity.launch(c));
    }

    @Test
    public void listedAndOneDeletedOnLongPress() {
        JListView list = Screens.list(screen);
        assertEquals(2, Screens.count(screen));
        // Row order is not assumed; the row is found by its site field and then read by position.
        int row = Screens.find(list, "site", "shop.example");
        assertEquals("bob", Screens.data(list, row).getString("username"));
        Screens.longPressRow(list, row);
        // Answering no keeps both rows, and the second long press on the same row, answered yes,
        // deletes the entry from storage too.
        Screens.answer(false);
        assertEquals(2, Screens.count(screen));
        Screens.longPressRow(list, row);
        Screens.answer(true);
        assertEquals(1, Screens.count(screen));
        assertNull(Password.getPassword("shop.example"));
    }

    @Test
    public void clearAll() {
        Screens.click(screen, "Clear All");
        Screens.answer(true);
        assertEquals(0, Screens.count(screen));
        // Clear All empties both the list and the stored passwords.
        assertEquals(0, Password.getPasswordList().size());
    }
}
