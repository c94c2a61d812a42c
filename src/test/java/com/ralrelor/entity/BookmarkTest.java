/*
 * Checks the bookmark store, with a version counter kept in key-value storage. Bookmarks and
 * folders are added, exported as a JSON snapshot, moved, deleted recursively and restored from
 * that snapshot. A second test expects a bookmark opened as a mini app to get a 32-character id
 * that is created once and then kept, along with its fullscreen flag.
 */
package com.ralrelor.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.ralrelor.miniapp.MiniAppInfo;
import com.valretro.common.activity.DataTestApplication;
import com.valretro.common.util.KeyValueUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestApplication.class)
public class BookmarkTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void foldersSnapshotAndRecursiveDelete() {
        long top = Bookmark.addBookmark("Top", "https://top.example", 0);
        long folder = Bookmark.addFolder("Work");
        long child = Bookmark.addBookmark("Mail", "https://mail.example", folder);
        // Three adds and an expected 4 fit one bump per add from the default of 1.
        assertEquals(4, KeyValueUtil.getLong("BookmarkVersion", 1));

        JSONArray snapshot = Bookmark.getSnapshot();
        // The snapshot holds two top-level entries, and index 1 is expected to be the Work folder,
        // carrying its bookmarks in bookmarkArray.
        assertEquals(2, snapshot.size());
        assertEquals("https://mail.example", snapshot.getJSONObject(1).getJSONArray("bookmarkArray").getJSONObject(0).getString("url"));

        Bookmark.moveToFolder(top, folder);
        assertEquals(2, Bookmark.getBookmarkList(folder).size());
        // Deleting a folder also deletes what is inside it, including top, which was moved in
        // after the snapshot.
        Bookmark.deleteBookmark(context, folder);
        assertNull(Bookmark.getBookmark(child));
        assertNull(Bookmark.getBookmark(top));

        // Restoring brings the folder back, and the new snapshot equals the one taken before the
        // move and delete.
        Bookmark.fromSnapshot(snapshot);
        assertEquals(1, Bookmark.getFolderList().size());
        assertEquals(snapshot, Bookmark.getSnapshot());
    }

    @Test
    public void miniAppGetsItsDataDirOnce() {
        long id = Bookmark.addBookmark("App", "https://app.example", 0);
        Bookmark.updateFullscreen(id, true);
        MiniAppInfo info = Bookmark.getMiniAppInfo(id);
        // The id is expected to be 32 characters long, and the last check shows a second lookup
        // returns the same id.
        assertEquals(32, info.id.length());
        assertTrue(info.fullscreen);
        assertEquals(info.id, Bookmark.getMiniAppInfo(id).id);
    }
}
