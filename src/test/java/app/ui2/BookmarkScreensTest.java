/*
 * Robolectric tests of the bookmark screens and mini-app shortcuts. The folder and edit screens
 * run inside ProxyHostActivity through the Screens helpers, while a shortcut is opened by starting
 * MiniAppShortcutActivity with a bookmarkId extra. Bookmarks are created directly through
 * Bookmark's static methods, and results are read back from Bookmark, from the views, from toasts,
 * from the shortcut service and from started intents.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;
import android.view.WindowManager;
import android.widget.EditText;

import com.ralrelor.component.LaunchParam;
import com.ralrelor.component.WelcomeActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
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
        // The screen opens with a title and an address to save; row 0 is the root folder, shown as
        // "/".
        ProxyHostActivity screen = Screens.launch(c -> BookmarkFolderActivity.launch(c, "Docs", "https://docs.example/"));
        JListView list = Screens.list(screen);
        assertEquals("/", Screens.data(list, 0).getString("title"));
        Screens.click(screen, "New Folder");
        ((EditText) Screens.dialog().findViewById(ResIds.INPUT_TEXT_ID)).setText("Work");
        Screens.answer(true);
        // The new folder shows up in the list only after a wait, so its row is looked up once it
        // appears; the root keeps row 0.
        Screens.waitFor(() -> Screens.find(list, "title", "Work") > 0);
        int row = Screens.find(list, "title", "Work");
        // The row's id is the folder id that bookmarks inside it are listed by.
        long folderId = Screens.data(list, row).getLongValue("id");
        ((EditText) screen.findViewById(ViewIds.titleInput)).setText("Docs home");
        // Tapping a folder saves the bookmark there, toasts the folder name and closes the screen.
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
        // With an empty title, tapping the root row leaves the screen open and stores nothing
        // under folder 0.
        ProxyHostActivity screen = Screens.launch(c -> BookmarkFolderActivity.launch(c, "", "https://docs.example/"));
        Screens.tapRow(Screens.list(screen), 0);
        assertFalse(screen.isFinishing());
        assertEquals(0, Bookmark.getBookmarkList(0).size());
    }

    /**
     * Opens a bookmark's shortcut as the launcher would: an ACTION_VIEW intent carrying its
     * bookmarkId.
     */
    private MiniAppShortcutActivity openShortcut(long bookmarkId) {
        Intent intent = new Intent(context, MiniAppShortcutActivity.class).setAction(Intent.ACTION_VIEW).putExtra("bookmarkId", bookmarkId);
        MiniAppShortcutActivity activity = Robolectric.buildActivity(MiniAppShortcutActivity.class, intent).setup().get();
        Screens.idle();
        return activity;
    }

    @Test
    public void shortcutOpensTheMiniAppAsItsOptionsSay() {
        long id = Bookmark.addBookmark("Game", "https://game.example/", 0);
        // Each option is switched on separately; the shortcut is then checked for orientation,
        // fullscreen flag, title and loaded page.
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
        // Deleted before opening, so the shortcut finds no bookmark for its id.
        Bookmark.deleteBookmark(context, id);
        // A shortcut whose bookmark is gone finishes during setup.
        assertTrue(openShortcut(id).isFinishing());
    }

    private ProxyHostActivity edit(long id) {
        return Screens.launch(c -> BookmarkEditActivity.launch(c, id));
    }

    private static String text(ProxyHostActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void editStoresTheMiniAppOptions() {
        long id = Bookmark.addBookmark("Game", "https://game.example/", 0);
        ProxyHostActivity screen = edit(id);
        // The edit screen shows the title and loads the address into its WebView preview.
        assertEquals("Game", text(screen, ViewIds.bookmarkTitleText));
        assertEquals("https://game.example/", shadowOf((WebView) screen.findViewById(ViewIds.webView)).getLastLoadedUrl());
        Switch fullscreen = screen.findViewById(ViewIds.fullscreenSwitch);
        // Fullscreen stays disabled until the mini-app switch is on.
        assertFalse(fullscreen.isEnabled());
        ((Switch) screen.findViewById(ViewIds.miniAppSwitch)).performClick();
        assertTrue(fullscreen.isEnabled());
        // Each switch click is written to storage at once, with no save step, as the stored values
        // of 1 below show.
        fullscreen.performClick();
        ((Switch) screen.findViewById(ViewIds.landscapeSwitch)).performClick();
        ((Switch) screen.findViewById(ViewIds.floatButtonSwitch)).performClick();
        Bookmark stored = Bookmark.getBookmark(id);
        assertEquals(1, stored.miniapp);
        assertEquals(1, stored.fullscreen);
        assertEquals(1, stored.landscape);
        assertEquals(1, stored.showFloatButton);
    }

    @Test
    public void editClearsCacheAndData() throws Exception {
        long id = Bookmark.addBookmark("Game", "https://game.example/", 0);
        Bookmark.getMiniAppInfo(id);
        Bookmark bookmark = Bookmark.getBookmark(id);
        File cache = new File(bookmark.getCacheDir(context), "a.bin");
        File data = new File(bookmark.getDataDir(context), "b.bin");
        // Only the cache folder is made here; the data folder must already exist, or the write
        // below throws.
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), new byte[3000]);
        Files.write(data.toPath(), new byte[5000]);
        ProxyHostActivity screen = edit(id);
        // Sizes are shown in whole kilobytes rounded down: 3000 bytes is about 2.93KB, shown as
        // 2KB, and 5000 bytes about 4.88KB, shown as 4KB.
        assertEquals("2KB", text(screen, ViewIds.cacheSizeText));
        assertEquals("4KB", text(screen, ViewIds.dataSizeText));
        Screens.click(screen, "Clear Cache");
        Screens.answer(true);
        // Confirming deletes the cache file, resets its size label to 0B and toasts success; Clear
        // Data does the same for the data file.
        assertFalse(cache.exists());
        assertEquals("0B", text(screen, ViewIds.cacheSizeText));
        assertEquals("clear success", ShadowToast.getTextOfLatestToast());
        Screens.click(screen, "Clear Data");
        Screens.answer(true);
        assertFalse(data.exists());
        assertEquals("0B", text(screen, ViewIds.dataSizeText));
    }

    @Test
    public void addToHomePinsAShortcutToThePageOrTheMiniApp() {
        long page = Bookmark.addBookmark("News", "https://news.example/", 0);
        ProxyHostActivity screen = edit(page);
        // A 64x32 favicon is set before the page shortcut is pinned; the mini-app screen gets
        // none.
        shadowOf((WebView) screen.findViewById(ViewIds.webView)).setFavicon(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        Screens.click(screen, "Add to Home");
        long game = Bookmark.addBookmark("Game", "https://game.example/", 0);
        Bookmark.updateMiniApp(game, true);
        // A second edit screen, for the mini-app bookmark, pins the other kind of shortcut.
        Screens.click(edit(game), "Add to Home");

        List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(2, pinned.size());
        // Shortcuts are keyed by target class: the page one opens WelcomeActivity with an open-url
        // LaunchParam, the mini-app one opens MiniAppShortcutActivity with the bookmark id.
        java.util.Map<String, Intent> opens = new java.util.HashMap<>();
        for (ShortcutInfo shortcut : pinned) {
            opens.put(shortcut.getIntent().getComponent().getClassName(), shortcut.getIntent());
        }
        assertEquals(LaunchParam.getOpenUrl("https://news.example/", false), opens.get(WelcomeActivity.class.getName()).getStringExtra("LaunchParam"));
        assertEquals(game, opens.get(MiniAppShortcutActivity.class.getName()).getLongExtra("bookmarkId", 0));
    }

    @Test
    public void editOfAMissingBookmarkCloses() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Id 404 names no bookmark in this test's empty store; the started intent is run by hand
        // so the host activity's finish can be seen.
        BookmarkEditActivity.launch(caller, 404);
        ActivityController<ProxyHostActivity> screen = Robolectric.buildActivity(ProxyHostActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }
}
