/*
 * Drives the file browser, its secure folder and the download settings under Robolectric. Files
 * are written into the public downloads folder and the screen is opened through the proxy host.
 * rows() polls the list, idling the main looper, until the background listing reaches the expected
 * count. Moving out writes through PickedFolder, a documents provider registered in the test whose
 * document ids are plain paths. Moving into the secure folder passes a screen-lock check that
 * unlock() answers, and WithCard adds a second external files folder so settings can offer an SD
 * card.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.valretro.common.activity.FrameTestApplication;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.download.component.DownloadScreensTest;
import com.valretro.download.core.DownloadTask;
import com.valretro.vfat.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.io.File;
import java.io.FileNotFoundException;

import app.ads.AdManagerImpl;
import app.ads.api.AdManager;
import app.download.DownloadManager;
import app.pro.ProVersionStub;
import app.res.ResIds;
import app.res2.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class FileBrowserActivityTest {

    /** The row count once the background listing has come back with the expected count (or after 10 s). */
    private static int rows(ProxyHostActivity screen, int expected) throws InterruptedException {
        ListView list = screen.findViewById(ViewIds.listView);
        // At most 100 polls of 100 ms; idling the looper lets results posted to the main thread
        // reach the adapter, and the real count is returned so a mismatch shows in the assertion.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != expected; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getAdapter().getCount();
    }

    /** The picked folder: a documents provider over a plain folder, as the system's picker hands one back. */
    public static class PickedFolder extends DocumentsProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String createDocument(String parentId, String mimeType, String displayName) {
            // Document ids are file paths: parent ".../picked" with name "b.mp4" gives
            // ".../picked/b.mp4".
            return new File(parentId, displayName).getPath();
        }

        @Override
        public boolean isChildDocument(String parentId, String documentId) {
            // The trailing slash keeps ".../picked2" from counting as a child of ".../picked".
            return documentId.startsWith(parentId + "/");
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            // parseMode turns the mode string, such as "w" or "rw", into open flags for the path.
            return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return null;
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return null;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            return null;
        }
    }

    /** Answers the screen lock check that verifyAccess asked for. */
    private static void unlock(ProxyHostActivity screen) {
        // The pending lock-check request; RESULT_OK plus idling lets the screen act on it before
        // the test goes on.
        ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(check.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileOpenedDetailedMovedOutAndIntoTheSecureFolder() throws Exception {
        AdManager.setHandler(new AdManagerImpl());
        Application app = RuntimeEnvironment.getApplication();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File a = new File(downloads, "a.mp4"), b = new File(downloads, "b.mp4"), picked = new File(app.getCacheDir(), "picked");
        FileUtils.writeStringToFile(a, "aa", "utf-8");
        FileUtils.writeStringToFile(b, "bbb", "utf-8");
        // a at 1,000,000 ms and b at 2,000,000 ms make b the newer file and the first row; the &&
        // chain also requires the picked folder to be created.
        assertTrue(a.setLastModified(1_000_000) && b.setLastModified(2_000_000) && picked.mkdirs());
        ProxyHostActivity screen = Robolectric.buildActivity(ProxyHostActivity.class,
                ActivityProxy.createIntent(app, FileBrowserActivity.class)).setup().get();
        assertEquals(2, rows(screen, 2));
        ListView list = screen.findViewById(ViewIds.listView);
        View row = list.getAdapter().getView(0, null, list); // b, the newest
        // Clicking the row opens b, so the started intent carries b's file URI.
        list.performItemClick(row, 0, 0);
        assertEquals(Uri.fromFile(b), shadowOf(screen).getNextStartedActivity().getData());
        DownloadScreensTest.pick(row.findViewById(ViewIds.moreButton), "Detail");
        String detail = ((TextView) ShadowDialog.getLatestDialog().findViewById(ResIds.MESSAGE_TEXT_ID)).getText().toString();
        // The detail text must begin with the name and a size of 3, the bytes of "bbb", and
        // include the full path.
        assertTrue(detail, detail.startsWith("Name\nb.mp4\n\nSize\n3") && detail.contains(b.getAbsolutePath()));

        // Registered under the authority used in the tree URI below, with the permission that
        // system documents providers use.
        ProviderInfo folder = new ProviderInfo();
        folder.authority = "picked.folder";
        folder.exported = folder.grantUriPermissions = true;
        folder.readPermission = folder.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(PickedFolder.class).create(folder);
        DownloadScreensTest.pick(row.findViewById(ViewIds.moreButton), "Move Out");
        // Move Out asks for a folder tree; the answer's document id is picked's path, so
        // PickedFolder writes there.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("picked.folder", picked.getPath())));
        // The latest toast is the failure message; only a should remain, and b's contents must be
        // in the picked folder.
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, rows(screen, 1));
        assertEquals("bbb", FileUtils.readFileToString(new File(picked, "b.mp4"), "utf-8"));

        // Marked secure both overall and for the current user, so the move asks for the lock
        // check.
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        keyguard.setIsDeviceSecure(true);
        keyguard.setIsDeviceSecure(UserHandle.myUserId(), true);
        // Row 0 is now a, the only file left.
        DownloadScreensTest.pick(list.getAdapter().getView(0, null, list).findViewById(ViewIds.moreButton), "Move to Secure Folder");
        unlock(screen);
        // After the check a leaves the downloads folder and the list empties.
        assertEquals(0, rows(screen, 0));
        assertFalse(a.exists());
        // Opening the secure folder asks for the lock check again; the next started intent hosts
        // the screen that lists a.
        FileBrowserActivity.openSecureFolder(screen);
        unlock(screen);
        ProxyHostActivity secure = Robolectric.buildActivity(ProxyHostActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("Secure Folder", ((TextView) secure.findViewById(ViewIds.titleView1)).getText().toString());
        assertEquals(1, rows(secure, 1));
    }

    /** A device with an SD card: a second folder of the app's external files. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class WithCard extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The primary folder plus a "card" folder under the cache, matching the card path the
            // test checks.
            return new File[]{getExternalFilesDir(type), new File(RuntimeEnvironment.getApplication().getCacheDir(), "card/" + type)};
        }
    }

    @Test
    @Config(shadows = WithCard.class)
    public void downloadLocationAndLiveEndChosenInSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager.setCallback(new ProVersionStub()); // what the application installs
        File card = new File(app.getCacheDir(), "card");
        ProxyHostActivity settings = Screens.launch(c -> SettingsActivity.start(c));
        TextView name = settings.findViewById(ViewIds.downloadLocationName);
        assertEquals("Downloads", name.getText().toString());
        // The row holding the name view opens the location menu.
        DownloadScreensTest.pick((View) name.getParent(), "SDCard");
        assertEquals("SDCard", name.getText().toString());
        String dir = DownloadTask.getDownloadDir(app);
        // The path text lacks the trailing slash that getDownloadDir returns.
        assertEquals(dir, ((TextView) settings.findViewById(ViewIds.downloadLocationPath)).getText() + "/");
        assertTrue(dir, dir.startsWith(card.getPath()));
        // the engine's one configuration: the free build's two threads, and the live-end switch
        assertEquals("2", ((TextView) settings.findViewById(ViewIds.threadCountValue)).getText().toString());
        Switch autoEnd = settings.findViewById(ViewIds.autoEndLiveSwitch);
        // Auto-end starts on; one click turns it off, and the callback's config must reflect that.
        assertTrue(autoEnd.isChecked());
        autoEnd.performClick();
        assertFalse(DownloadManager.getCallback().getConfig().autoEndLive);
    }

    @Test
    public void filesByCategoryThenBatchSelectedAndDeleted() throws Exception {
        AdManager.setHandler(new AdManagerImpl()); // what the application installs
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Two videos (mp4 and mkv), one image and one audio file.
        for (String name : new String[]{"a.mp4", "b.jpg", "c.mp3", "e.mkv"}) {
            FileUtils.writeStringToFile(new File(downloads, name), name, "utf-8");
        }
        // the intent FileBrowserActivity.launch starts
        ProxyHostActivity screen = Robolectric.buildActivity(ProxyHostActivity.class,
                ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class)).setup().get();
        assertEquals(2, rows(screen, 2)); // Video first
        // (a second row kind needs the list's viewTypeCount, read through app.res.StyleableIds)
        screen.findViewById(R.id.categoryVideo).performClick();
        // The Video category shows the two video files.
        assertEquals("Video", ((TextView) screen.findViewById(ViewIds.titleView)).getText().toString());
        assertEquals(2, rows(screen, 2));

        screen.findViewById(R.id.batchButton).performClick();
        // Batch mode shows its panel; selecting all and confirming the delete removes the listed
        // videos and leaves the image.
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.batchPanel).getVisibility());
        screen.findViewById(R.id.selectAllButton).performClick();
        screen.findViewById(R.id.deleteButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(ResIds.CONFIRM_BUTTON_ID).performClick();
        assertEquals(0, rows(screen, 0));
        assertFalse(new File(downloads, "a.mp4").exists());
        assertTrue(new File(downloads, "b.jpg").exists());
    }
}
