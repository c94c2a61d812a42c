/*
 * Robolectric tests of the user ad-block rules screen. Two rules are stored before each test and
 * the screen is launched through Screens, whose helpers read list rows, press menu entries and
 * answer dialogs. The rows are checked for order, display text, deletion and the default rule list
 * read from a saved file.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.ralrelor.entity.AdblockRule;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.juicer.view.JListView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import app.res2.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryTestApp.class)
public class AdblockRulesActivityTest {
    private Context context;
    private ProxyHostActivity screen;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AdblockRule.addUserRule(context, "##.a-ad", "https://a.example/page", "Page A");
        // This rule's title equals its page address, which the row shows as unknown.
        AdblockRule.addUserRule(context, "##.b-ad", "https://b.example/page", "https://b.example/page");
        screen = Screens.launch(c -> AdblockRulesActivity.launch(c));
    }

    private String rule(int row) {
        return Screens.data(Screens.list(screen), row).getString("rule");
    }

    @Test
    public void sortedBothWaysAndShown() {
        // Newest first by default, so the rule added second is on top, labelled with its host.
        assertEquals("##.b-ad", rule(0));
        assertEquals("add from b.example", Screens.data(Screens.list(screen), 0).getString("domain"));
        assertEquals("unknown", Screens.data(Screens.list(screen), 0).getString("pageTitle"));
        Screens.click(screen, "Sort");
        Screens.menu("Name Ascending");
        assertEquals("##.a-ad", rule(0));
        Screens.click(screen, "Sort");
        // Switching back to date descending restores the first order.
        Screens.menu("Date Descending");
        assertEquals("##.b-ad", rule(0));
        // Row 1 now holds the older rule; tapping it opens its details.
        Screens.tapRow(Screens.list(screen), 1);
        assertTrue(Screens.dialogText().startsWith("Rule\n##.a-ad\n\nTitle\nPage A\n\nPage\nhttps://a.example/page"));
    }

    @Test
    public void deleteOneAndClearAll() {
        Screens.tapInRow(Screens.list(screen), 0, ViewIds.deleteButton);
        // Confirming removes the row at once, leaving only the older rule.
        Screens.answer(true);
        assertEquals(1, Screens.count(screen));
        assertEquals("##.a-ad", rule(0));
        Screens.click(screen, "Delete All");
        Screens.answer(true);
        assertEquals(0, Screens.count(screen));
        // Delete All empties storage as well as the list.
        assertEquals(0, AdblockRule.getUserRules(AdblockRule.Sort_Date_Desc).size());
    }

    @Test
    public void defaultRulesListed() throws Exception {
        KeyValueUtil.put("Global_Config", "{\"script\":{\"adblockRule\":\"https://cdn.example/script/adblock.txt\"}}");
        // The file sits in filesDir under the name the configured address ends with; the comment
        // line and the blank line are skipped, leaving two rules.
        FileUtils.writeStringToFile(new File(context.getFilesDir(), "adblock.txt"), "# common rules\n||ads.example^\n\n||track.example^\n", "utf-8");
        Screens.click(screen, "Default Rules");
        ProxyHostActivity rules = Screens.open(shadowOf(screen).getNextStartedActivity());
        // The list fills asynchronously, hence the wait.
        Screens.waitFor(() -> Screens.count(rules) == 2);
        JListView list = Screens.list(rules);
        assertEquals("||ads.example^", Screens.data(list, 0).getString("url"));
        assertEquals("||track.example^", Screens.data(list, 1).getString("url"));
    }
}
