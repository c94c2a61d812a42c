/*
 * Stores pages saved for later reading, each with a creation time. Lists come back newest first by
 * id. addReadLater returns the new row id for later deletion. clearReadLater removes every row
 * through the "1=1" condition.
 */
package com.ralrelor.entity;

import app.util.LockedDatabase;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "t_read_later")
public final class ReadLater extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "createTime")
    public long createTime;

    // 添加
    public static long addReadLater(String title, String url) {
        ReadLater item = new ReadLater();
        item.title = title;
        item.url = url;
        item.createTime = System.currentTimeMillis();
        LockedDatabase.insert(item);
        return item.getId();
    }

    public static void clearReadLater() {
        LockedDatabase.delete(new Delete().from(ReadLater.class).where("1=1"));
    }

    public static void deleteReadLater(long id) {
        LockedDatabase.delete(new Delete().from(ReadLater.class).where("id=?", id));
    }

    public static List<ReadLater> getReadLaterList() {
        return LockedDatabase.select(new Select().from(ReadLater.class).where("1=1").orderBy("id desc"));
    }
}
