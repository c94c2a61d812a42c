/*
 * Stores home-screen shortcuts, listed in insertion order by id. The first read of an empty table
 * seeds six default sites. A key-value flag is set afterwards, so seeding happens once, and
 * deleting every shortcut later does not bring the defaults back. The remaining methods insert,
 * delete, rename or repoint one row by id, and addQuickAccess returns the new row id.
 */
package com.ralrelor.entity;

import app.util.LockedDatabase;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.valretro.common.util.KeyValueUtil;

import java.util.List;

@Table(name = "t_quick_access")
public final class QuickAccess extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "createTime")
    public long createTime;

    // 新建
    public static long addQuickAccess(String title, String url) {
        QuickAccess item = new QuickAccess();
        item.title = title;
        item.url = url;
        item.createTime = System.currentTimeMillis();
        LockedDatabase.insert(item);
        return item.getId();
    }

    public static void deleteQuickAccess(long id) {
        LockedDatabase.delete(new Delete().from(QuickAccess.class).where("id=?", id));
    }

    public static List<QuickAccess> getQuickAccessList() {
        List<QuickAccess> list = LockedDatabase.select(new Select().from(QuickAccess.class).where("1=1").orderBy("id asc"));
        // Seeding needs both an empty table and the flag still unset. A user who cleared the list
        // keeps it empty.
        if (list.isEmpty() && !KeyValueUtil.getBoolean("HasWriteQuickAccess", false)) {
            addQuickAccess("Google", "https://www.google.com");
            addQuickAccess("Facebook", "https://www.facebook.com");
            addQuickAccess("Twitter", "https://www.twitter.com");
            addQuickAccess("Instagram", "https://www.instagram.com");
            addQuickAccess("Vimeo", "https://www.vimeo.com");
            addQuickAccess("Dailymotion", "https://www.dailymotion.com");
            // The list is queried again so the caller gets the freshly inserted rows with their
            // assigned ids.
            list = LockedDatabase.select(new Select().from(QuickAccess.class).where("1=1").orderBy("id asc"));
            // The flag is written only after the inserts complete.
            KeyValueUtil.put("HasWriteQuickAccess", true);
        }
        return list;
    }

    // 重命名
    public static void rename(long id, String newTitle) {
        LockedDatabase.update(new Update(QuickAccess.class).set("title=?", newTitle).where("id=?", id));
    }

    // 修改访问地址
    public static void updateUrl(long id, String newUrl) {
        LockedDatabase.update(new Update(QuickAccess.class).set("url=?", newUrl).where("id=?", id));
    }

}
