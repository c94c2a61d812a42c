/*
 * Stores per-host element selector rules with their creation time. Adding a rule skips an exact
 * duplicate of the same host and selector, and a host's rules are listed newest first. Lookup uses
 * exact host equality, so rules saved under one host string are not shared with its subdomains.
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

@Table(name = "t_dom_block")
public final class DomBlock extends Model {
    // 屏蔽规则
    @Column(name = "selector")
    public String selector;
    // 所属网站
    @Column(name = "host", index = true)
    public String host;
    // 创建时间
    @Column(name = "createTime")
    public long createTime;

    // 添加
    public static void addDomBlock(String host, String selector) {
        // Both the host and the selector must match for an add to be skipped, so the same selector
        // under two hosts is stored twice.
        List<DomBlock> list = LockedDatabase.select(new Select().from(DomBlock.class).where("host=? and selector=?", host, selector));
        if (!list.isEmpty()) {
            return;
        }

        DomBlock item = new DomBlock();
        item.host = host;
        item.selector = selector;
        item.createTime = System.currentTimeMillis();
        LockedDatabase.insert(item);
    }

    // 删除
    public static void deleteDomBlock(long id) {
        LockedDatabase.delete(new Delete().from(DomBlock.class).where("id=?", id));
    }

    // 获取当前网站的规则列表
    public static List<DomBlock> getDomBlockList(String host) {
        return LockedDatabase.select(new Select().from(DomBlock.class).where("host=?", host).orderBy("createTime desc"));
    }

    public static void updateSelector(long id, String selector) {
        // Editing a selector does not check for duplicates, so it can create a pair that
        // addDomBlock would have refused.
        LockedDatabase.update(new Update(DomBlock.class).set("selector=?", selector).where("id=?", id));
    }
}
