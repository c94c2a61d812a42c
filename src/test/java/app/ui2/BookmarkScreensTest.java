package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.widget.EditText;

import com.ralrelor.entity.Bookmark;
import com.ralrelor.miniapp.MiniAppShortcutActivity;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.juicer.view.JListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.res.ResIds;
import app.res2.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryTestApp.class)
public class BookmarkScreensTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void folderCreatedAndBookmarkAddedIntoIt() throws Exception {
        ProxyHostActivity screen = Screens.launch(c -> BookmarkFolderActivity.launch(c, "Docs", "https://docs.example/"));
        JListView list = Screens.list(screen);
        assertEquals("/", Screens.data(list, 0).getString("title"));
        Screens.click(screen, "New Folder");
        ((EditText) Screens.dialog().findViewById(ResIds.INPUT_TEXT_ID)).setText("Work");
        Screens.answer(true);
        Screens.waitFor(() -> Screens.find(list, "title", "Work") > 0);
        int row = Screens.find(list, "title", "Work");
        long folderId = Screens.data(list, row).getLongValue("id");
        ((EditText) screen.findViewById(ViewIds.titleInput)).setText("Docs home");
        Screens.tapRow(list, row);
        assertEquals("add to Work", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        List<Bookmark> inFolder = Bookmark.getBookmarkList(folderId);
        assertEquals(1, inFolder.size());
        assertEquals("Docs home", inFolder.get(0).title);
        assertEquals("https://docs.example/", inFolder.get(0).url);
    }

    @Test
    public void nothingSavedWithoutTitle() {
        ProxyHostActivity screen = Screens.launch(c -> BookmarkFolderActivity.launch(c, "", "https://docs.example/"));
        Screens.tapRow(Screens.list(screen), 0);
        assertFalse(screen.isFinishing());
        assertEquals(0, Bookmark.getBookmarkList(0).size());
    }

    private MiniAppShortcutActivity openShortcut(long bookmarkId) {
        Intent intent = new Intent(context, MiniAppShortcutActivity.class).setAction(Intent.ACTION_VIEW).putExtra("bookmarkId", bookmarkId);
        MiniAppShortcutActivity activity = Robolectric.buildActivity(MiniAppShortcutActivity.class, intent).setup().get();
        Screens.idle();
        return activity;
    }

    @Test
    public void shortcutOpensTheMiniAppAsItsOptionsSay() {
        long id = Bookmark.addBookmark("Game", "https://game.example/", 0);
        Bookmark.updateMiniApp(id, true);
        Bookmark.updateFullscreen(id, true);
        Bookmark.updateLandscape(id, true);
        Bookmark.updateShowFloatButton(id, true);
        MiniAppShortcutActivity app = openShortcut(id);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("Game", app.getTitle().toString());
        assertEquals("https://game.example/", ((android.webkit.WebView) app.findViewById(ResIds.webViewId)).getUrl());
        Screens.click(app, "Close");
        assertTrue(app.isFinishing());
    }

    @Test
    public void shortcutOfDeletedBookmarkCloses() {
        long id = Bookmark.addBookmark("Plain", "https://plain.example/", 0);
        Bookmark.deleteBookmark(context, id);
        assertTrue(openShortcut(id).isFinishing());
    }
}
