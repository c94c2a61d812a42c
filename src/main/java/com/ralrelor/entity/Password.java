/*
 * Keeps one username and password per site key, and replaces the old row when the same site is
 * saved again. autofill takes the host of the WebView's current URL and fills the matching
 * credentials into the page. Site keys are compared by exact string equality, so autofill finds
 * only entries whose site was stored as a bare host. exists reports whether the stored pair for a
 * site equals the given pair.
 */
package com.ralrelor.entity;

import app.util.LockedDatabase;
import app.util.StringUtils;
import app.util.UriUtil;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.valretro.common.webview.CommonWebView;

import java.util.List;

@Table(name = "t_password")
public final class Password extends Model {
    @Column(name = "site", index = true)
    public String site;
    @Column(name = "username")
    public String username;
    @Column(name = "password")
    public String password;

    public static void addPassword(String site, String username, String password) {
        // Deleting the earlier row before inserting keeps at most one row per site, as long as all
        // writes go through this method.
        Password item = LockedDatabase.selectSingle(new Select().from(Password.class).where("site=?", site));
        if (item != null) {
            LockedDatabase.delete(new Delete().from(Password.class).where("id=?", item.getId()));
        }

        item = new Password();
        item.site = site;
        item.username = username;
        item.password = password;
        LockedDatabase.insert(item);
    }

    // 自动填充账号
    public static void autofill(CommonWebView webView) {
        String currentUrl = webView.getUrl();
        // Pages without a URL, or whose URL yields no host, get no autofill.
        if (StringUtils.isEmpty(currentUrl)) {
            return;
        }

        String currentHost = UriUtil.parseUri(currentUrl).getHost();
        if (StringUtils.isEmpty(currentHost)){
            return;
        }

        Password p = getPassword(currentHost);
        if (p != null) {
            webView.autofill(p.username, p.password);
        }
    }

    public static void clear() {
        LockedDatabase.delete(new Delete().from(Password.class));
    }

    public static void deletePassword(String site) {
        LockedDatabase.delete(new Delete().from(Password.class).where("site=?", site));
    }

    public static boolean exists(String site, String username, String password) {
        Password item = getPassword(site);
        if (item == null) {
            return false;
        }
        // Both fields must match the stored values exactly and case-sensitively.
        return item.username.equals(username) && item.password.equals(password);
    }

    public static Password getPassword(String site) {
        return LockedDatabase.selectSingle(new Select().from(Password.class).where("site=?", site));
    }

    public static List<Password> getPasswordList() {
        return LockedDatabase.select(new Select().from(Password.class));
    }

}
