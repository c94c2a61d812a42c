package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valretro.common.activity.FrameTestApplication;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.vfat.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.ads.AdManagerImpl;
import app.ads.api.AdManager;
import app.res.ResIds;
import app.res2.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class FileBrowserActivityTest {

    /** The row count once the background listing has come back with the expected count (or after 10 s). */
    private static int rows(ProxyHostActivity screen, int expected) throws InterruptedException {
        ListView list = screen.findViewById(ViewIds.listView);
        for (int i = 0; i < 100 && list.getAdapter().getCount() != expected; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getAdapter().getCount();
    }

    @Test
    public void filesByCategoryThenBatchSelectedAndDeleted() throws Exception {
        AdManager.setHandler(new AdManagerImpl()); // what the application installs
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        for (String name : new String[]{"a.mp4", "b.jpg", "c.mp3", "e.mkv"}) {
            FileUtils.writeStringToFile(new File(downloads, name), name, "utf-8");
        }
        // the intent FileBrowserActivity.launch starts
        ProxyHostActivity screen = Robolectric.buildActivity(ProxyHostActivity.class,
                ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class)).setup().get();
        assertEquals(2, rows(screen, 2)); // Video first
        // (a second row kind needs the list's viewTypeCount, read through app.res.StyleableIds)
        screen.findViewById(R.id.categoryVideo).performClick();
        assertEquals("Video", ((TextView) screen.findViewById(ViewIds.titleView)).getText().toString());
        assertEquals(2, rows(screen, 2));

        screen.findViewById(R.id.batchButton).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.batchPanel).getVisibility());
        screen.findViewById(R.id.selectAllButton).performClick();
        screen.findViewById(R.id.deleteButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(ResIds.CONFIRM_BUTTON_ID).performClick();
        assertEquals(0, rows(screen, 0));
        assertFalse(new File(downloads, "a.mp4").exists());
        assertTrue(new File(downloads, "b.jpg").exists());
    }
}
