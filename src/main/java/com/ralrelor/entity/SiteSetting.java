/*
 * Stores per-host block flags in t_site_setting, one row per host, where a flag of 1 means
 * blocked. Reads treat a missing row as both flags off. Writes go through set, which first inserts
 * a row with both flags at 0 for a new host and then updates the one column. A host's row
 * therefore appears on its first change and stays until delete removes it.
 */
package com.ralrelor.entity;

import app.util.LockedDatabase;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

/**
 * Per-site choices: whether a site may open new tabs and other apps. A site with no row blocks
 * neither.
 */
@Table(name = "t_site_setting")
public final class SiteSetting extends Model {
    // 网站
    @Column(name = "host", index = true)
    public String host;
    @Column(name = "blockOpenTab")
    public int blockOpenTab;
    @Column(name = "blockOpenApp")
    public int blockOpenApp;

    private static SiteSetting get(String host) {
        return LockedDatabase.selectSingle(new Select().from(SiteSetting.class).where("host=?", host));
    }

    // 没有记录时先新建
    private static void set(String host, String column, boolean state) {
        if (get(host) == null) {
            SiteSetting item = new SiteSetting();
            item.host = host;
            LockedDatabase.insert(item);
        }
        // The column name is joined into the SQL text, so it must be one of the two names the
        // public setters pass.
        LockedDatabase.update(new Update(SiteSetting.class).set(column + "=?", state ? 1 : 0).where("host=?", host));
    }

    public static boolean canBlockOpenTab(String host) {
        SiteSetting item = get(host);
        // True only when a row exists and its flag is exactly 1.
        return item != null && item.blockOpenTab == 1;
    }

    public static boolean canBlockOpenApp(String host) {
        SiteSetting item = get(host);
        return item != null && item.blockOpenApp == 1;
    }

    public static void setBlockOpenTab(String host, boolean state) {
        set(host, "blockOpenTab", state);
    }

    public static void setBlockOpenApp(String host, boolean state) {
        set(host, "blockOpenApp", state);
    }

    public static List<SiteSetting> getList() {
        // Lists only hosts that have a row, sorted alphabetically by host.
        return LockedDatabase.select(new Select().from(SiteSetting.class).orderBy("host asc"));
    }

    public static void delete(String host) {
        LockedDatabase.delete(new Delete().from(SiteSetting.class).where("host=?", host));
    }
}
