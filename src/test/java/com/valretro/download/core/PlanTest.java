/*
 * Checks Plan's stored rows through one round trip on two plans: add, progress, type, target and
 * status updates, then the full list, the finished list and delete.
 */
package com.valretro.download.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valretro.common.activity.DataTestApplication;
import com.valretro.download.api.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestApplication.class)
public class PlanTest {

    @Test
    public void addUpdateListDelete() {
        DownloadInfo info = new DownloadInfo("https://page.example/watch", "https://cdn.example/v.mp4");
        info.fileName = "v.mp4";
        info.parallel = true;
        long id = Plan.addPlan(info);
        long other = Plan.addPlan(new DownloadInfo(null, "https://cdn.example/w.mp4"));

        Plan plan = Plan.getPlan(id);
        assertEquals(Plan.Type_Parallel, plan.type);
        assertEquals(Plan.Status_Downloading, plan.status);
        // The Referer is taken from the page URL and cut down to its scheme, host and a trailing
        // slash.
        assertEquals("https://page.example/", plan.getHeader().get("Referer"));

        Plan.updateProgress(id, 2048, 40, null);
        Plan.changeType(other, "https://cdn.example/live.m3u8", Plan.Type_M3U8_Live);
        Plan.updateTarget(id, new File("/tmp/out/v.mp4"));
        Plan.updateStatus(id, Plan.Status_Finish);
        plan = Plan.getPlan(id);
        assertEquals(2048, plan.speed);
        assertEquals(40, plan.progress);
        // A null text passed to updateProgress is read back as the empty string, while a plan
        // whose progress was never updated reads "0B".
        assertEquals("", plan.progressText);
        assertEquals("/tmp/out/v.mp4", plan.targetUri);
        assertEquals("0B", Plan.getPlan(other).progressText);
        assertEquals(Plan.Type_M3U8_Live, Plan.getPlan(other).type);

        List<Plan> all = Plan.getPlanList();
        assertEquals(2, all.size());
        // The plan added later is first in the list.
        assertEquals(other, (long) all.get(0).getId());
        List<Plan> finished = Plan.getFinishTaskList();
        // Only the plan set to Status_Finish appears in the finished list.
        assertEquals(1, finished.size());
        assertEquals(id, (long) finished.get(0).getId());

        Plan.delete(id);
        assertNull(Plan.getPlan(id));
        assertEquals(1, Plan.getPlanList().size());
    }
}
