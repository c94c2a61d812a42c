/*
 * Exercises the ad-block rules under Robolectric. A global config names a rule URL, and a matching
 * adblock.txt is written to app file storage. Two user rules are then added, listed in two sort
 * orders and matched through canBlock. Finally they are deleted and cleared, while the file's
 * rules are expected to keep blocking.
 */
package com.ralrelor.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valretro.common.activity.DataTestApplication;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.signin.ScriptManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestApplication.class)
public class AdblockRuleTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userRulesInBothOrdersAndCanBlock() throws Exception {
        ScriptManager.saveGlobalConfig("{\"script\":{\"adblockRule\":\"https://rules.example/adblock.txt\"}}");
        // The file holds a line starting with #, a host, a blank line and a path; the checks below
        // expect the host and /banner/ to block, while a URL merely containing #tracker does not.
        FileUtils.writeStringToFile(context.getFileStreamPath("adblock.txt"), "#tracker\nads.example\n\n/banner/", "utf-8");

        // One rule has a title but no URL and the other a URL but no title; a missing title is
        // expected to read back as unknown and a missing URL as an empty string.
        AdblockRule.addUserRule(context, "zz.tracker", null, "Page");
        AdblockRule.addUserRule(context, "aa.pixel", "https://page.example", null);

        List<AdblockRule> byRule = AdblockRule.getUserRules(AdblockRule.Sort_Rule_Asc);
        assertEquals("aa.pixel", byRule.get(0).rule);
        assertEquals("unknown", byRule.get(0).pageTitle);
        // Newest first puts aa.pixel, added second, at index 0, so index 1 is zz.tracker.
        List<AdblockRule> byDate = AdblockRule.getUserRules(AdblockRule.Sort_Date_Desc);
        assertEquals("aa.pixel", byDate.get(0).rule);
        assertEquals("zz.tracker", byDate.get(1).rule);
        assertEquals("", byDate.get(1).pageUrl);

        assertTrue(AdblockRule.canBlock("https://ads.example/x.js"));
        assertTrue(AdblockRule.canBlock("https://site.example/banner/1.png"));
        // A user rule for a host is expected to match its subdomains too, as cdn.zz.tracker
        // matches zz.tracker.
        assertTrue(AdblockRule.canBlock("https://cdn.zz.tracker/t.gif"));
        assertFalse(AdblockRule.canBlock("https://site.example/page#tracker"));

        // Deleting by id takes the rule out of matching at once, with no reload call in between.
        AdblockRule.deleteUserRule(context, byDate.get(1).getId());
        assertFalse(AdblockRule.canBlock("https://cdn.zz.tracker/t.gif"));
        // Clearing drops every user rule, yet ads.example from the file still blocks afterwards.
        AdblockRule.clearUserRule(context);
        assertTrue(AdblockRule.getUserRules(AdblockRule.Sort_Rule_Asc).isEmpty());
        assertFalse(AdblockRule.canBlock("https://x.aa.pixel/"));
        assertTrue(AdblockRule.canBlock("https://ads.example/x.js"));
    }
}
