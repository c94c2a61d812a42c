/*
 * Checks the site-settings list for one host. A stored rule appears as one row with readable
 * open-app and open-tab summaries. The row's menu actions change the stored rule and refresh the
 * row, and deleting after confirmation empties both storage and list and brings up the empty view.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralrelor.entity.SiteSetting;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.juicer.view.JListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.res2.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryTestApp.class)
public class SiteSettingsActivityTest {

    @Test
    public void listedChangedAndDeleted() {
        // Only open-app is blocked for video.example, so the row starts with apps blocked and tabs
        // allowed.
        SiteSetting.setBlockOpenApp("video.example", true);
        ProxyHostActivity screen = Screens.launch(c -> SiteSettingsActivity.launch(c));
        JListView list = Screens.list(screen);
        assertEquals(1, Screens.count(screen));
        assertEquals("Opening apps: blocked", Screens.data(list, 0).getString("openApp"));
        assertEquals("Opening tabs: allowed", Screens.data(list, 0).getString("openTab"));
        Screens.tapRow(list, 0);
        Screens.menu("Block Opening Tabs");
        assertTrue(SiteSetting.canBlockOpenTab("video.example"));
        Screens.tapRow(list, 0);
        Screens.menu("Allow Opening Apps");
        assertFalse(SiteSetting.canBlockOpenApp("video.example"));
        assertEquals("Opening apps: allowed", Screens.data(list, 0).getString("openApp"));
        Screens.tapRow(list, 0);
        // Delete asks first; answer(true) confirms it, and only after that are the row and the
        // stored rule gone.
        Screens.menu("Delete");
        Screens.answer(true);
        assertEquals(0, Screens.count(screen));
        assertEquals(0, SiteSetting.getList().size());
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.emptyView).getVisibility());
    }
}
