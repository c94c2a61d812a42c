/*
 * Keeps an in-memory set of URL substrings used to block requests. The set is built from the
 * shared ad-block script plus the user rules stored in t_adblock_rule. Each method that changes
 * user rules writes the database and then calls init to rebuild the set, so canBlock sees the
 * change at once. All static methods synchronize on the class, so a rebuild and a match never
 * interleave. Until init has run once, canBlock returns false for every URL.
 */
package com.ralrelor.entity;

import app.signin.ScriptManager;
import app.util.LockedDatabase;
import app.util.StringUtils;

import android.content.Context;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@Table(name = "t_adblock_rule")
public final class AdblockRule extends Model {

    public static final int Sort_Rule_Asc = 1;
    public static final int Sort_Date_Desc = 2;
    // 规则缓存
    private static final Set<String> Rules = new HashSet<>();
    @Column(name = "rule")
    public String rule;
    @Column(name = "pageUrl")
    public String pageUrl;
    @Column(name = "pageTitle")
    public String pageTitle;

    // 添加
    public static synchronized void addUserRule(Context context, String rule, String pageUrl, String pageTitle) {
        // Blank titles become "unknown" and a blank page URL is stored as an empty string, so
        // neither column is left null.
        if (StringUtils.isEmpty(pageTitle)) {
            pageTitle = "unknown";
        }
        if (StringUtils.isEmpty(pageUrl)) {
            pageUrl = "";
        }

        AdblockRule item = new AdblockRule();
        item.rule = rule;
        item.pageUrl = pageUrl;
        item.pageTitle = pageTitle;
        LockedDatabase.insert(item);
        init(context);
    }

    // 是否可以 Block
    public static synchronized boolean canBlock(String url) {
        for (String rule : Rules) {
            // Matching is plain substring containment, not a pattern. For example, the rule
            // "banner" blocks any URL that contains that word anywhere.
            if (url.contains(rule)) {
                return true;
            }
        }
        return false;
    }

    // 清空
    public static synchronized void clearUserRule(Context context) {
        // The "1=1" condition matches every row, so all user rules are removed, while the script
        // rules reappear on the rebuild.
        LockedDatabase.delete(new Delete().from(AdblockRule.class).where("1=1"));
        init(context);
    }

    // 删除
    public static synchronized void deleteUserRule(Context context, long id) {
        LockedDatabase.delete(new Delete().from(AdblockRule.class).where("id=?", id));
        init(context);
    }

    // 获取通用 ADBlock 规则
    public static synchronized String getCommonRules(Context context) {
        return ScriptManager.getAdBlockScript(context);
    }

    // 获取用户自定义的规则
    public static synchronized List<AdblockRule> getUserRules(int sort) {
        List<AdblockRule> list;
        if (sort == Sort_Rule_Asc) {
            list = LockedDatabase.select(new Select().from(AdblockRule.class).orderBy("rule asc"));
        } else if (sort == Sort_Date_Desc) {
            list = LockedDatabase.select(new Select().from(AdblockRule.class).orderBy("id desc"));
        } else {
            list = new LinkedList<>();
        }
        return list;
    }

    public static synchronized void init(Context context) {
        Rules.clear();
        // The script is split on newlines, and blank lines and lines starting with # are skipped.
        // For example, "#note\nfoo\n\nbar" adds only foo and bar.
        String[] array = ScriptManager.getAdBlockScript(context).split("\n");
        for (String line : array) {
            if (!StringUtils.isEmpty(line) && !line.startsWith("#")) {
                Rules.add(line);
            }
        }

        // User rules are added without the blank and # filtering applied to script lines.
        for (AdblockRule item : getUserRules(AdblockRule.Sort_Rule_Asc)) {
            Rules.add(item.rule);
        }

        Log.d(AdblockRule.class.getSimpleName(), "ADBlock规则数量: " + Rules.size());
    }
}
