/*
 * Keeps a table of blocked jump addresses, each a title and url row, through ActiveAndroid queries
 * that all run via LockedDatabase. Callers add an entry, list all entries, delete one by row id,
 * test a url for an exact match, or empty the table.
 */
package com.ralrelor.entity;

import app.util.LockedDatabase;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

/** 拦截的跳转地址 */
@com.activeandroid.annotation.Table(name = "t_intent_block")
public final class IntentBlock extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    /**
     * 添加屏蔽项
     */
    public static void addIntengBlock(String title, String url) {
        IntentBlock intentBlock = new IntentBlock();
        intentBlock.title = title;
        intentBlock.url = url;
        LockedDatabase.insert(intentBlock);
    }

    /**
     * 获取屏蔽列表
     */
    public static List<IntentBlock> getIntentList() {
        return LockedDatabase.select(new Select().from(IntentBlock.class));
    }

    /**
     * 删除屏蔽项
     */
    public static void deleteIntengBlock(long id) {
        LockedDatabase.delete(new Delete().from(IntentBlock.class).where("id=?", id));
    }

    /**
     * 地址是否在屏蔽列表中
     */
    public static boolean canBlock(String url) {
        // True only when a stored url equals the given string exactly; selectSingle returning null
        // means there is no match.
        return LockedDatabase.selectSingle(new Select().from(IntentBlock.class).where("url=?", url)) != null;
    }

    /**
     * 清空
     */
    public static void clear() {
        LockedDatabase.delete(new Delete().from(IntentBlock.class));
    }

}
