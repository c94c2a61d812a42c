/*
 * Exercises the settings screen on the program's own application, prepared before each test. It
 * covers switches, value menus and dialogs that store settings, links to other screens, bookmark
 * export and import through the document picker, the default-browser switch, and the user row.
 * Each stored value is read back through AdBlockSettings, DownloadManager, KeyValueUtil or
 * Bookmark. Picker results are produced by registering streams on the shadow content resolver and
 * replaying an activity result.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrelor.component.WelcomeActivity;
import com.ralrelor.core.UserInfo;
import com.ralrelor.entity.Bookmark;
import com.ralrelor.entity.SearchEngine;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.common.util.KeyValueUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.browser.VfatApplication;
import app.download.DownloadLocation;
import app.download.DownloadManager;
import app.res2.ViewIds;
import app.signin.AdBlockSettings;

/** Settings on the program's own application (free build), past the licence check as the start leaves it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Context context;

    /** Documents the picker hands back: files in the cache folder, with their name and size (read and written as streams). */
    public static class Files extends ContentProvider {
        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers with one row holding the file name, then its length as a string, matched to
            // the projection's columns in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{file(uri).getName(), String.valueOf(file(uri).length())});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        VfatApplication.getInstance(context).prepare();
    }

    private static ProxyHostActivity open() {
        return Screens.launch(c -> SettingsActivity.start(c));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String started(Activity screen) {
        // Returns the proxyClass extra of the next started intent, which names the screen
        // ProxyHostActivity hosts, and consumes that intent.
        return shadowOf(screen).getNextStartedActivity().getStringExtra("proxyClass");
    }

    @Test
    public void switchesShowAndStoreTheirSettings() {
        // These two switches are forced off first, so they are known to open unchecked; the loop
        // then checks every switch from whatever state it shows.
        AdBlockSettings.setJavascriptEnabled(false);
        DownloadManager.setAutoEndLive(false);
        ProxyHostActivity screen = open();
        // Pairs each switch id with a getter for the setting it stores. LinkedHashMap keeps the
        // taps in insertion order.
        Map<Integer, BooleanSupplier> stores = new LinkedHashMap<>();
        stores.put(ViewIds.javascriptSwitch, AdBlockSettings::isJavascriptEnabled);
        stores.put(ViewIds.cookieSwitch, AdBlockSettings::isCookieEnabled);
        stores.put(ViewIds.desktopModeSwitch, AdBlockSettings::isDesktopMode);
        stores.put(ViewIds.popupBlockSwitch, AdBlockSettings::isPopupBlocked);
        stores.put(ViewIds.imageSwitch, AdBlockSettings::isImageEnabled);
        stores.put(ViewIds.autoEndLiveSwitch, () -> DownloadManager.getCallback().getConfig().autoEndLive);
        assertFalse(((Switch) screen.findViewById(ViewIds.javascriptSwitch)).isChecked());
        assertFalse(((Switch) screen.findViewById(ViewIds.autoEndLiveSwitch)).isChecked());
        for (Map.Entry<Integer, BooleanSupplier> row : stores.entrySet()) {
            Switch view = screen.findViewById(row.getKey());
            boolean shown = view.isChecked();
            // The shown state must match the store before the tap and must flip in the store with
            // the tap.
            assertEquals(shown, row.getValue().getAsBoolean());
            view.performClick();
            assertEquals(!shown, row.getValue().getAsBoolean());
        }
    }

    @Test
    public void menuRowsStoreTheChosenValue() {
        AdBlockSettings.setPageScale(120);
        AdBlockSettings.setToolbarPosition("Top");
        ProxyHostActivity screen = open();
        assertEquals(SearchEngine.getCurrent().title, text(screen, ViewIds.searchEngineValue));
        // A stored page scale of 120 shows as "120%".
        assertEquals("120%", text(screen, ViewIds.fontSizeValue));
        assertEquals("Top", text(screen, ViewIds.toolbarLayoutValue));

        Screens.click(screen, "Toolbar Position");
        Screens.menu("Bottom");
        assertEquals("Bottom", AdBlockSettings.getToolbarPosition());
        assertEquals("Bottom", text(screen, ViewIds.toolbarLayoutValue));
        // Picking a menu value stores it and updates its row, and for toolbar position a toast
        // also warns that the change applies later.
        assertEquals("only effect on new tabs or restart app", ShadowToast.getTextOfLatestToast());
        Screens.click(screen, "User Agent");
        Screens.menu("iPad");
        assertEquals("iPad", AdBlockSettings.getUserAgent());
        assertEquals("iPad", text(screen, ViewIds.userAgentValue));
        Screens.click(screen, "Web Dark Mode");
        Screens.menu("Dark");
        assertEquals("Dark", text(screen, ViewIds.darkModeValue));
        Screens.click(screen, "Download Location");
        Screens.menu("Downloads");
        // The download location is stored under a key-value entry, and its path, from
        // DownloadLocation.current, is shown on two rows.
        assertEquals("Downloads", KeyValueUtil.getString("DownloadLocation_Current_Location", null));
        DownloadLocation location = DownloadLocation.current(context);
        assertEquals("Downloads", text(screen, ViewIds.downloadLocationName));
        assertEquals(location.path, text(screen, ViewIds.downloadLocationPath));
        assertEquals(location.path, text(screen, ViewIds.downloadPathValue));

        // The font scale is the page scale the menu's dialog stores.
        Screens.click(screen, "Font Size");
        ((SeekBar) Screens.dialog().findViewById(ViewIds.scaleSeekBar)).setProgress(150);
        // The seek bar value is taken only on confirm; progress 150 is stored as 150 and shown as
        // "150%".
        Screens.dialog().findViewById(ViewIds.confirmButton).performClick();
        Screens.idle();
        assertEquals(150, AdBlockSettings.getPageScale());
        assertEquals("150%", text(screen, ViewIds.fontSizeValue));
    }

    @Test
    public void threadCountRefusedInTheFreeBuild() {
        ProxyHostActivity screen = open();
        assertEquals("2", text(screen, ViewIds.threadCountValue));
        Screens.click(screen, "Download Threads");
        // The free build shows 2 threads and refuses changes with a toast.
        assertEquals("only pro version available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void layoutModeStoredAfterConfirmAndAppRelaunched() {
        ProxyHostActivity screen = open();
        Screens.click(screen, "Layout Mode");
        Screens.answer(false);
        // Cancelling the confirmation opens no menu at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        Screens.click(screen, "Layout Mode");
        Screens.answer(true);
        // Picking Tablet after confirming stores it and restarts at WelcomeActivity with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        Screens.menu("Tablet");
        assertTrue(AdBlockSettings.isTablet(context));
        Intent relaunch = shadowOf(screen).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Runs one pass of the export/import flow for a file in the cache folder, named by file.
     */
    private void pick(Activity screen, String item, String file) {
        Screens.click(screen, "Export / Import Bookmarks");
        Screens.menu(item);
        Uri uri = Uri.parse("content://files.test/" + file);
        // The read and write streams are registered before the result is replayed, because the
        // screen opens them when the picker result arrives.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(Files.file(uri));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        shadowOf(context.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileOutputStream(Files.file(uri));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // Export must ask the picker to create a document and Import must ask it to open one.
        assertEquals("Export".equals(item) ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Replays the picker returning RESULT_OK with the file's content URI.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Screens.idle();
    }

    @Test
    public void bookmarksExportedAndImportedAndAFileOver5MiBRefused() throws Exception {
        // Registers Files under the files.test authority so queries on those URIs reach it.
        Robolectric.setupContentProvider(Files.class, "files.test");
        Bookmark.addBookmark("News", "https://news.example/", 0);
        ProxyHostActivity screen = open();
        pick(screen, "Export", "bookmarks.txt");
        assertEquals("export finish", ShadowToast.getTextOfLatestToast());
        // Added after the export, so this bookmark is stored but not in the file.
        Bookmark.addBookmark("Later", "https://later.example/", 0);

        try (RandomAccessFile big = new RandomAccessFile(new File(context.getCacheDir(), "big.txt"), "rw")) {
            // 5 * 1024 * 1024 + 1 bytes, one byte over 5 MiB; setLength sizes the file without
            // writing data to it.
            big.setLength(5 * 1024 * 1024 + 1);
        }
        pick(screen, "Import", "big.txt");
        assertEquals("error file", ShadowToast.getTextOfLatestToast());
        // The oversized file is refused with an error toast and both bookmarks remain.
        assertEquals(2, Bookmark.getBookmarkList(0).size());

        pick(screen, "Import", "bookmarks.txt");
        assertEquals("Import finish", ShadowToast.getTextOfLatestToast());
        // Importing the exported file leaves only its single bookmark, so the one added after the
        // export is gone.
        assertEquals(1, Bookmark.getBookmarkList(0).size());
        assertEquals("https://news.example/", Bookmark.getBookmarkList(0).get(0).url);
    }

    @Test
    public void linksOpenTheirScreens() {
        ProxyHostActivity screen = open();
        // Each pair is a row's text and the simple name of the screen class it should open.
        String[][] links = {{"About", "AboutActivity"}, {"Ad Block Rules", "AdblockRulesActivity"},
                {"Clean Data", "CleanDataActivity"}, {"Passwords", "PasswordListActivity"},
                {"Search Engine", "SearchEngineListActivity"}, {"Site Settings", "SiteSettingsActivity"},
                {"Sign in to Ralrelor", "SignInActivity"}};
        for (String[] link : links) {
            Screens.click(screen, link[0]);
            // The row text is the assert message, so a failure names the link that broke.
            assertEquals(link[0], "app.ui2." + link[1], started(screen));
        }
    }


    @Test
    public void defaultBrowserSwitchShowsTheSystemsAnswer() {
        // With "android" answering, no browser is the default: the switch starts off and a tap
        // opens DefaultBrowserActivity.
        Screens.systemAnswers("android");
        ProxyHostActivity screen = open();
        Switch browser = screen.findViewById(ViewIds.defaultBrowserSwitch);
        assertFalse(browser.isChecked());
        browser.performClick();
        assertEquals("app.ui2.DefaultBrowserActivity", started(screen));
    }

    @Test
    public void defaultBrowserSwitchOnWhenThisIsTheDefault() {
        // With this package answering, the app is the default: the switch starts on and a tap
        // starts an intent whose data is a package: URI for this package.
        Screens.systemAnswers(context.getPackageName());
        ProxyHostActivity screen = open();
        Switch browser = screen.findViewById(ViewIds.defaultBrowserSwitch);
        assertTrue(browser.isChecked());
        browser.performClick();
        assertEquals("package:" + context.getPackageName(), shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void signedInUserShownLinkedToSignOutAndGoneOnReturn() {
        UserInfo user = new UserInfo();
        user.name = "Ann";
        user.account = "ann@mail.example";
        AdBlockSettings.saveUser(user);
        // The screen is built through a kept controller so that it can later be paused and
        // resumed.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsActivity.start(caller);
        ActivityController<ProxyHostActivity> settings = Robolectric.buildActivity(ProxyHostActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        ProxyHostActivity screen = settings.get();
        // The saved user's name and account show on the user row.
        assertEquals("Ann", text(screen, ViewIds.userName));
        assertEquals("ann@mail.example", text(screen, ViewIds.userAccount));
        Screens.click(screen, "Ann");
        // Tapping the user's name opens SignOutActivity.
        assertEquals("app.ui2.SignOutActivity", started(screen));
        AdBlockSettings.setUserInfo(null);
        // Pausing and resuming refreshes the row after the user is cleared, so it shows the
        // sign-in text again.
        settings.pause().resume();
        assertEquals("Sign in to Ralrelor", text(screen, ViewIds.userName));
    }
}
