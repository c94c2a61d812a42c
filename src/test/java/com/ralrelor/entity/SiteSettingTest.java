/*
 * Checks two per-host flags, one blocking app opens and one blocking new tabs. Each reads false
 * until set, is set for one host only without touching the other flag, and a null host reads
 * false.
 */
package com.ralrelor.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valretro.common.activity.DataTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestApplication.class)
public class SiteSettingTest {

    @Test
    public void setAndReadPerHost() {
        assertFalse(SiteSetting.canBlockOpenApp("a.example"));
        SiteSetting.setBlockOpenApp("a.example", true);
        assertTrue(SiteSetting.canBlockOpenApp("a.example"));
        assertFalse(SiteSetting.canBlockOpenTab("a.example"));
        assertFalse(SiteSetting.canBlockOpenApp("b.example"));
        assertFalse(SiteSetting.canBlockOpenTab(null));

        SiteSetting.setBlockOpenTab("a.example", true);
        // Turning one flag off leaves the other flag set for the same host.
        SiteSetting.setBlockOpenApp("a.example", false);
        assertTrue(SiteSetting.canBlockOpenTab("a.example"));
        assertFalse(SiteSetting.canBlockOpenApp("a.example"));
    }
}
