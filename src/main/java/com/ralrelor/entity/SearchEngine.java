package com.ralrelor.entity;

import app.res2.IconRes;
import app.util.LockedDatabase;
import app.util.StringUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.valretro.common.util.KeyValueUtil;

import java.util.List;

/**
 * A search engine: url is the query template, with %s where the typed words go. The default
 * engines are written once and cannot be deleted, so there is always a current one.
 */
@Table(name = "t_search_engine")
public final class SearchEngine extends Model {
    // 名称
    @Column(name = "title")
    public String title;
    // 搜索地址模板
    @Column(name = "url")
    public String url;
    // 1 表示当前使用
    @Column(name = "isCurrent")
    public int isCurrent;
    // 0 表示内置，不可编辑删除
    @Column(name = "canDelete")
    public int canDelete;

    /**
     * canDelete false marks a built-in: delete skips it and getIconRes gives it a brand icon.
     * getList uses the result as the new row's id.
     */
    public static long add(String title, String url, boolean canDelete) {
        SearchEngine item = new SearchEngine();
        item.title = title;
        item.url = url;
        item.canDelete = canDelete ? 1 : 0;
        return LockedDatabase.insert(item);
    }

    public static void update(long id, String title, String url) {
        // Applies to any row, built-in or not.
        LockedDatabase.update(new Update(SearchEngine.class).set("title=?,url=?", title, url).where("id=?", id));
    }

    // 内置引擎不删除
    public static void delete(long id) {
        // Deleting the current engine leaves none current; getCurrent then makes the first one
        // current.
        LockedDatabase.delete(new Delete().from(SearchEngine.class).where("id=? and canDelete=1", id));
    }

    public static SearchEngine get(long id) {
        return LockedDatabase.selectSingle(new Select().from(SearchEngine.class).where("id=?", id));
    }

    public static List<SearchEngine> getList() {
        List<SearchEngine> list = LockedDatabase.select(new Select().from(SearchEngine.class).orderBy("id asc"));
        // Defaults are written once only, as QuickAccess does.
        if (list.isEmpty() && !KeyValueUtil.getBoolean("HasWriteSearchEngine", false)) {
            // Google is inserted first, so it has the lowest id and heads the id-ordered list.
            setCurrent(add("Google", "https://www.google.com/search?q=%s", false));
            add("Bing", "https://www.bing.com/search?q=%s", false);
            add("DuckDuckGo", "https://duckduckgo.com/?q=%s", false);
            // Set only after the inserts. If the app stops between them, the table is no longer
            // empty, so the next call adds nothing.
            KeyValueUtil.put("HasWriteSearchEngine", true);
            // Read again so callers get the new rows with their ids and current flag.
            list = LockedDatabase.select(new Select().from(SearchEngine.class).orderBy("id asc"));
        }
        return list;
    }

    public static void setCurrent(long id) {
        // Clearing every current row first keeps at most one row with isCurrent=1. An id with no
        // row leaves none current.
        LockedDatabase.update(new Update(SearchEngine.class).set("isCurrent=?", 0).where("isCurrent=?", 1));
        LockedDatabase.update(new Update(SearchEngine.class).set("isCurrent=?", 1).where("id=?", id));
    }

    /**
     * Falls back to the first engine when none is current.
     */
    public static SearchEngine getCurrent() {
        List<SearchEngine> list = getList();
        for (SearchEngine item : list) {
            if (item.isCurrent == 1) {
                return item;
            }
        }
        SearchEngine first = list.get(0);
        // Writes the choice back so later calls find it current without the fallback.
        setCurrent(first.getId());
        first.isCurrent = 1;
        return first;
    }

    public int getIconRes() {
        // Only built-ins get brand icons; a user engine titled "Google" still gets engineOther.
        if (canDelete == 0) {
            switch (title) {
                case "Google":
                    return IconRes.engineGoogle;
                case "Bing":
                    return IconRes.engineBing;
                case "DuckDuckGo":
                    return IconRes.engineDuckDuckGo;
            }
        }
        return IconRes.engineOther;
    }

    /**
     * The address that searches this engine for the words; a template without %s gets them at
     * its end.
     */
    public String getSearchUrl(String words) {
        String query = StringUtils.urlEncode(words);
        // Every %s is replaced by the encoded words. A template ending in "q=" without %s gets
        // them appended directly.
        return url.contains("%s") ? url.replace("%s", query) : url + query;
    }
}
