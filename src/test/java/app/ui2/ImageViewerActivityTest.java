/*
 * Opens the image viewer on three URLs at index 1 and checks the pager, the position counter and
 * the page view type. It then moves the pager and checks that the counter follows.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.juicer.view.JViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.res2.ViewIds;
import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryTestApp.class)
public class ImageViewerActivityTest {

    @Test
    public void imagesSwipedWithIndexAndTotal() {
        String[] urls = {"https://img.example/1.png", "https://img.example/2.png", "https://img.example/3.png"};
        ProxyHostActivity screen = Screens.launch(c -> ImageViewerActivity.startViewer(c, urls, 1));
        JViewPager pager = screen.findViewById(ViewIds.pager);
        TextView index = screen.findViewById(ViewIds.indexView);
        assertEquals(3, pager.getAdapter().getCount());
        // The start index passed to startViewer is zero-based, so index 1 is the second URL and
        // the counter reads "2" while the total reads "3".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2", index.getText().toString());
        assertEquals("3", ((TextView) screen.findViewById(ViewIds.totalView)).getText().toString());
        // Each pager page holds a zoomable PhotoView under the imageView id.
        assertTrue(pager.findViewById(ViewIds.imageView) instanceof PhotoView);
        pager.setCurrentItem(2);
        // The main looper is drained so the page-change callback has run before the counter is
        // read again.
        Screens.idle();
        assertEquals("3", index.getText().toString());
    }
}
