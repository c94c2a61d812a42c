/*
 * Records visited pages with a timestamp. getHistory returns newest-first rows, optionally
 * filtered by a substring of the url or title, and each call also purges records older than 90
 * days. The purge runs after the read, so the returned list can still contain rows about to be
 * deleted.
 */
package com.ralrelor.entity;

import app.util.LockedDatabase;
import app.util.StringUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "t_history")
public final class History extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "time")
    public long time;

    // 添加历史
    public static void addHistory(String title, String url) {
        History item = new History();
        item.title = title;
        item.url = url;
        item.time = System.currentTimeMillis();
        LockedDatabase.insert(item);
    }

    // 清空
    public static void clear() {
        LockedDatabase.delete(new Delete().from(History.class));
    }

    // 删除
    public static void delete(long id) {
        LockedDatabase.delete(new Delete().from(History.class).where("id=?", id));
    }

    // 获取某个范围内的历史记录
    public static List<History> getHistory(int limit, String search) {
        From from;

        if (StringUtils.isEmpty(search)) {
            from = new Select().from(History.class);
        } else {
            // Wrapping the search in % turns it into a contains match for LIKE, and any % or _
            // typed by the user also acts as a wildcard.
            search = "%" + search + "%";
            from = new Select().from(History.class).where("url like ? or title like ?", search, search);
        }
        // Ordering by id descending before the limit keeps the most recent inserts.
        List<History> list = LockedDatabase.select(from.orderBy("id desc").limit(limit));
        // 清理 90 天前的记录
        long reserveTime = System.currentTimeMillis() - 90 * 24 * 3600 * 1000L;
        LockedDatabase.delete(new Delete().from(History.class).where("time<?", reserveTime));
        return list;
    }
}
