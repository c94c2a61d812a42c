/*
 * Stores bookmarks and folders in one table as a two-level tree. A folderId of 0 marks a top-level
 * entry, and folders carry isFolder=1. Each structural change (add, delete, move, sort, title,
 * url) calls submit, which increments a BookmarkVersion counter in key-value storage. sync sends
 * that local version to the server, and when the reply sets canPush, push uploads the version plus
 * the JSON tree built by getSnapshot. fromSnapshot rebuilds the table from the same array shape.
 * Per-bookmark display flags and a dataDir name for per-bookmark WebView storage also live here,
 * and changing the flags does not bump the version.
 */
package com.ralrelor.entity;

import app.signin.AdBlockSettings;
import app.signin.SignInHelper;
import app.net.callback.RequestOptions;
import app.net.callback.ResponseCallback;
import app.util.FileUtils2;
import app.util.LockedDatabase;
import app.util.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.ralrelor.miniapp.MiniAppInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Table(name = "t_bookmark")
public final class Bookmark extends Model {
    // 名称
    @Column(name = "title")
    public String title;
    // URL
    @Column(name = "url")
    public String url;
    // 是否是文件夹
    @Column(name = "isFolder")
    public int isFolder;
    // 排序值
    @Column(name = "sortValue")
    public int sortValue;
    // 父文件夹 ID
    @Column(name = "folderId", index = true)
    public long folderId;

    @Column(name = "night")
    public int night;
    @Column(name = "fullscreen")
    public int fullscreen;
    @Column(name = "landscape")
    public int landscape;
    @Column(name = "showFloatButton")
    public int showFloatButton;
    // MiniApp 模式
    @Column(name = "miniapp")
    public int miniapp;
    // 数据目录
    @Column(name = "dataDir")
    public String dataDir;

    // 推送书签
    static void pushBookmarks(final Activity activity) {
        push(activity);
    }

    // 添加
    public static long addBookmark(String title, String url, long folderId) {
        Bookmark item = new Bookmark();
        item.title = title;
        item.url = url;
        // The new bookmark is placed after the largest sort value already in the target folder.
        item.sortValue = getLastSortValue(folderId);
        item.folderId = folderId;
        LockedDatabase.insert(item);
        long id = item.getId();
        // Bumps the version once per added bookmark, so bulk imports raise it once per item.
        submit();
        return id;
    }

    public static long addFolder(String title) {
        Bookmark item = new Bookmark();
        item.title = title;
        item.isFolder = 1;
        // Folders always sit at top level, and folderId keeps its default of 0.
        item.sortValue = getLastSortValue(0);
        LockedDatabase.insert(item);
        long id = item.getId();
        submit();
        return id;
    }

    // 删除
    public static void deleteBookmark(Context c, long id) {
        Bookmark item = getBookmark(id);
        if (item != null) {
            // 删除数据目录
            File dataDir = item.getDataDir(c);
            if (dataDir != null && dataDir.exists()) {
                FileUtils2.deleteRecursively(dataDir);
            }
            File cacheDir = item.getCacheDir(c);
            if (cacheDir != null && cacheDir.exists()) {
                FileUtils2.deleteRecursively(cacheDir);
            }
            // 删除书签
            if (item.isFolder == 1) {
                // 如果是文件夹，则同步删除文件夹内的书签
                List<Bookmark> list = getBookmarkList(item.getId());
                for (Bookmark obj : list) {
                    // Each child is deleted recursively, so its own directories are removed and
                    // the version is bumped once per child.
                    deleteBookmark(c, obj.getId());
                }
            }
            LockedDatabase.delete(new Delete().from(Bookmark.class).where("id=?", id));
            submit();
        }
    }

    public static void fromSnapshot(JSONArray array) {
        // Wipes the whole table first, without a version bump, and then every add call bumps it.
        // Flags and data directory names are not part of a snapshot and are not restored.
        LockedDatabase.delete(new Delete().from(Bookmark.class).where("1=1"));
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            JSONArray children = obj.getJSONArray("bookmarkArray");
            // An entry without bookmarkArray becomes a top-level bookmark, and an entry with one
            // becomes a folder holding its children. Deeper nesting inside children is not read.
            if (children == null) {
                addBookmark(obj.getString("title"), obj.getString("url"), 0);
            } else {
                long folderId = addFolder(obj.getString("title"));
                for (int j = 0; j < children.size(); j++) {
                    obj = children.getJSONObject(j);
                    addBookmark(obj.getString("title"), obj.getString("url"), folderId);
                }
            }
        }
    }

    public static Bookmark getBookmark(long id) {
        return LockedDatabase.selectSingle(new Select().from(Bookmark.class).where("id=?", id));
    }

    // 获取文件夹内的书签
    public static List<Bookmark> getBookmarkList(long folderId) {
        return LockedDatabase.select(new Select().from(Bookmark.class).where("folderId=?", folderId).orderBy("sortValue asc"));
    }

    public static List<Bookmark> getFolderList() {
        // Returns every folder regardless of its parent, ordered by sortValue.
        return LockedDatabase.select(new Select().from(Bookmark.class).where("isFolder=1").orderBy("sortValue asc"));
    }

    // 获取某个文件夹下的尾部索引
    private static int getLastSortValue(long folderId) {
        // The result is one past the largest value and never below 2. An empty folder gives 2, and
        // existing values 3 and 7 give 8.
        int value = 1;
        List<Bookmark> array = LockedDatabase.select(new Select().from(Bookmark.class).where("folderId=?", folderId));
        for (Bookmark obj : array) {
            if (obj.sortValue > value) {
                value = obj.sortValue;
            }
        }
        return value + 1;
    }

    public static MiniAppInfo getMiniAppInfo(long id) {
        Bookmark bookmark = getBookmark(id);

        // A missing data directory name is generated once and persisted at once, so later calls
        // reuse the same storage.
        if (StringUtils.isEmpty(bookmark.dataDir)) {
            // 自动创建数据目录
            bookmark.dataDir = UUID.randomUUID().toString().replace("-", "");
            LockedDatabase.update(new Update(Bookmark.class).set("dataDir=?", bookmark.dataDir).where("id=?", id));
        }

        MiniAppInfo appInfo = new MiniAppInfo();
        appInfo.bookmarkId = bookmark.getId();
        appInfo.id = bookmark.dataDir;
        appInfo.title = bookmark.title;
        // The int flags map to booleans by testing for exactly 1.
        appInfo.fullscreen = bookmark.fullscreen == 1;
        appInfo.landscape = bookmark.landscape == 1;
        appInfo.showFloatButton = bookmark.showFloatButton == 1;
        return appInfo;
    }

    // 快照
    public static JSONArray getSnapshot() {
        // The rows are read once in sortValue order and walked twice: the first pass emits
        // top-level entries, and the second attaches children.
        List<Bookmark> list = LockedDatabase.select(new Select().from(Bookmark.class).where("1=1").orderBy("sortValue asc"));
        JSONArray array = new JSONArray();
        Map<Long, JSONArray> map = new HashMap<>();
        for (Bookmark item : list) {
            if (item.folderId <= 0) {
                if (item.isFolder == 1) {
                    JSONObject obj = new JSONObject();
                    obj.put("title", item.title);
                    obj.put("bookmarkArray", new JSONArray());
                    // The map keeps the same JSONArray instance that sits inside obj, so children
                    // added in the second pass appear under the folder entry already in array.
                    map.put(item.getId(), obj.getJSONArray("bookmarkArray"));
                    array.add(obj);
                } else {
                    JSONObject obj = new JSONObject();
                    obj.put("title", item.title);
                    obj.put("url", item.url);
                    array.add(obj);
                }
            }
        }
        for (Bookmark item : list) {
            if (item.folderId > 0) {
                JSONArray children = map.get(item.folderId);
                // A child whose folderId matches no top-level folder is left out of the snapshot.
                if (children != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("title", item.title);
                    obj.put("url", item.url);
                    children.add(obj);
                }
            }
        }
        return array;
    }

    // 移动到某个文件夹
    public static void moveToFolder(long id, long toFolderId) {
        // The end position is computed before the update, so the moved item lands after the target
        // folder's current last entry.
        LockedDatabase.update(new Update(Bookmark.class).set("folderId=?,sortValue=?", toFolderId, getLastSortValue(toFolderId)).where("id=?", id));
        submit();
    }

    // 推送书签快照
    private static void push(final Activity activity) {
        JSONObject request = new JSONObject();
        request.put("version", KeyValueUtil.getLong("BookmarkVersion", 1));
        // The snapshot travels as a JSON string inside the request, alongside the current version.
        // Pushing leaves the version unchanged.
        request.put("snapshot", getSnapshot().toJSONString());

        RequestOptions options = new RequestOptions();
        options.showDialog = false;
        SignInHelper.signIn(activity, "https://api.sync.example/bookmark/push/v1", request, options, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject msg, int errno) {
            }
        });
    }

    // 提交版本
    private static synchronized void submit() {
        // 书签版本+1
        long version = KeyValueUtil.getLong("BookmarkVersion", 1);
        // This read-increment-write is synchronized so concurrent changes do not lose a step. On
        // first use the default of 1 becomes 2.
        KeyValueUtil.put("BookmarkVersion", version + 1);
    }

    // 比较书签
    public static void sync(final Activity activity) {
        // Nothing is sent when no user is signed in.
        if (AdBlockSettings.getCurrentUser() != null) {
            long version = KeyValueUtil.getLong("BookmarkVersion", 1);

            JSONObject request = new JSONObject();
            request.put("localVersion", version);

            RequestOptions options = new RequestOptions();
            options.showDialog = false;
            SignInHelper.signIn(activity, "https://api.sync.example/bookmark/sync/v1", request, options, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject msg, int errno) {
                    // The server decides whether the local copy should be uploaded, based on the
                    // version sent.
                    if (msg.getBooleanValue("canPush")) {
                        Log.d("a", "开始同步书签");
                        pushBookmarks(activity);
                    } else {
                        Log.d("a", "书签版本一致，不需要同步");
                    }
                }
            });
        }
    }

    public static void updateFullscreen(long id, boolean state) {
        // The flag setters store 1 or 0 and skip submit, so they never trigger an upload.
        LockedDatabase.update(new Update(Bookmark.class).set("fullscreen=?", state ? 1 : 0).where("id=?", id));
    }

    public static void updateLandscape(long id, boolean state) {
        LockedDatabase.update(new Update(Bookmark.class).set("landscape=?", state ? 1 : 0).where("id=?", id));
    }

    public static void updateMiniApp(long id, boolean state) {
        LockedDatabase.update(new Update(Bookmark.class).set("miniapp=?", state ? 1 : 0).where("id=?", id));
    }

    public static void updateShowFloatButton(long id, boolean state) {
        LockedDatabase.update(new Update(Bookmark.class).set("showFloatButton=?", state ? 1 : 0).where("id=?", id));
    }

    // 修改排序值
    public static void updateSort(long id, int sortValue) {
        LockedDatabase.update(new Update(Bookmark.class).set("sortValue=?", sortValue).where("id=?", id));
        submit();
    }

    // 修改标题
    public static void updateTitle(long id, String newTitle) {
        LockedDatabase.update(new Update(Bookmark.class).set("title=?", newTitle).where("id=?", id));
        submit();
    }

    // 修改 URL
    public static void updateUrl(long id, String newUrl) {
        LockedDatabase.update(new Update(Bookmark.class).set("url=?", newUrl).where("id=?", id));
        submit();
    }

    public File getCacheDir(Context context) {
        if (StringUtils.isEmpty(dataDir)) {
            return null;
        }

        // The path is built under the app cache directory and is not created here.
        return new File(context.getCacheDir().getAbsolutePath() + "/webview_" + dataDir);
    }

    public File getDataDir(Context context) {
        if (StringUtils.isEmpty(dataDir)) {
            return null;
        }

        // Context.getDir creates the directory when it is absent, so calling this also makes the
        // folder exist.
        return context.getDir("webview_" + dataDir, Context.MODE_PRIVATE);
    }
}
