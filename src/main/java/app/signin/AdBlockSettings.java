/*
 * Reads and writes the browser's settings and the signed-in user through KeyValueUtil, one key per
 * value, with a default returned while the key is unset. The user is kept as a JSON string of
 * UserInfo, and the session token lives inside that object, so setting it reads the user, changes
 * sid and writes the whole user back. Several methods only forward to another, so both names reach
 * the same key. Dark mode is the one value resolved against the device: a stored "System Default"
 * becomes "Light" or "Dark" from the current configuration.
 */
package app.signin;

import android.content.Context;
import android.content.res.Configuration;

import com.alibaba.fastjson.JSON;
import com.ralrelor.core.UserInfo;
import com.valretro.common.util.KeyValueUtil;

import app.download.DownloadLocation;

/**
 * The browser's settings and the signed-in user, kept in KeyValueUtil. Each value has one key,
 * whichever name its callers use.
 */
public final class AdBlockSettings {

    // 登录用户
    public static UserInfo getUserInfo() {
        // A null default stands for no stored user; the JSON is parsed into a new UserInfo on each
        // call, so changes to the returned object are kept only once it is passed back to
        // setUserInfo.
        String json = KeyValueUtil.getString("Settings_UserInfo", null);
        return json == null ? null : JSON.parseObject(json, UserInfo.class);
    }

    public static UserInfo getCurrentUser() {
        return getUserInfo();
    }

    /**
     * null signs the user out.
     */
    public static void setUserInfo(UserInfo userInfo) {
        // The whole user is written with JSON.toJSONString, so whatever UserInfo serializes, sid
        // included, lands under the one key.
        KeyValueUtil.put("Settings_UserInfo", userInfo == null ? null : JSON.toJSONString(userInfo));
    }

    public static void saveUser(UserInfo userInfo) {
        setUserInfo(userInfo);
    }

    /**
     * The session is the signed-in user's sid; clearing it signs the user out.
     */
    public static void setSessionToken(String sid) {
        UserInfo userInfo = getUserInfo();
        // A null sid, or no stored user to attach it to, clears the user entirely instead of
        // storing a user without a session; otherwise sid is set on a copy read from storage and
        // saved.
        if (sid == null || userInfo == null) {
            setUserInfo(null);
        } else {
            userInfo.sid = sid;
            setUserInfo(userInfo);
        }
    }

    // 网页缩放百分比
    public static int getPageScale() {
        // Stored as a long, so setPageScale widens and this narrows; 100 is returned until a scale
        // is set.
        return (int) KeyValueUtil.getLong("Settings_PageScale", 100);
    }

    public static void setPageScale(int scale) {
        KeyValueUtil.put("Settings_PageScale", (long) scale);
    }

    // 字体大小即网页缩放
    public static int getFontScale() {
        return getPageScale();
    }

    public static boolean isAdBlockEnabled() {
        // Ad block, JavaScript, cookies, images, popup blocking and tab restore default to on;
        // desktop mode and keep-screen-on default to off.
        return KeyValueUtil.getBoolean("Settings_AdBlock", true);
    }

    public static void setAdBlockEnabled(boolean state) {
        KeyValueUtil.put("Settings_AdBlock", state);
    }

    public static boolean isJavascriptEnabled() {
        return KeyValueUtil.getBoolean("Settings_Javascript", true);
    }

    public static void setJavascriptEnabled(boolean state) {
        KeyValueUtil.put("Settings_Javascript", state);
    }

    public static boolean isCookieEnabled() {
        return KeyValueUtil.getBoolean("Settings_Cookie", true);
    }

    public static void setCookieEnabled(boolean state) {
        KeyValueUtil.put("Settings_Cookie", state);
    }

    public static boolean isImageEnabled() {
        return KeyValueUtil.getBoolean("Settings_Image", true);
    }

    public static void setImageEnabled(boolean state) {
        KeyValueUtil.put("Settings_Image", state);
    }

    public static boolean isDesktopMode() {
        return KeyValueUtil.getBoolean("Settings_DesktopMode", false);
    }

    public static void setDesktopMode(boolean state) {
        KeyValueUtil.put("Settings_DesktopMode", state);
    }

    public static boolean isPopupBlocked() {
        return KeyValueUtil.getBoolean("Settings_PopupBlock", true);
    }

    public static void setPopupBlocked(boolean state) {
        KeyValueUtil.put("Settings_PopupBlock", state);
    }

    public static boolean isKeepScreenOn() {
        return KeyValueUtil.getBoolean("Settings_KeepScreenOn", false);
    }

    public static boolean shouldRestoreTabs() {
        return KeyValueUtil.getBoolean("Settings_RestoreTabs", true);
    }

    // "Bottom" 或 "Top"
    public static String getToolbarPosition() {
        return KeyValueUtil.getString("Settings_ToolbarPosition", "Bottom");
    }

    public static String getToolbarPosition(Context context) {
        // The Context is not read; the result is the same as the overload without it.
        return getToolbarPosition();
    }

    public static void setToolbarPosition(String position) {
        KeyValueUtil.put("Settings_ToolbarPosition", position);
    }

    // "Android", "iPhone", "iPad" 或 "Chrome PC"
    public static String getUserAgent() {
        return KeyValueUtil.getString("Settings_UserAgent", "Android");
    }

    public static void setUserAgent(String userAgent) {
        KeyValueUtil.put("Settings_UserAgent", userAgent);
    }

    /**
     * "Light" or "Dark"; the stored "System Default" follows the system's night mode.
     */
    public static String getDarkMode(Context context) {
        String mode = KeyValueUtil.getString("Settings_DarkMode", "System Default");
        if ("System Default".equals(mode)) {
            // Masking uiMode keeps only its night bits; UI_MODE_NIGHT_NO or
            // UI_MODE_NIGHT_UNDEFINED both give "Light".
            int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return night == Configuration.UI_MODE_NIGHT_YES ? "Dark" : "Light";
        }
        // Any other stored string is returned as stored, without checking it is "Light" or "Dark".
        return mode;
    }

    public static void setDarkMode(String mode) {
        KeyValueUtil.put("Settings_DarkMode", mode);
    }

    // "Phone" 或 "Tablet"
    public static boolean isTablet(Context context) {
        // Only the exact string "Tablet" gives true; the default "Phone" or any other value gives
        // false, and context is not read.
        return "Tablet".equals(KeyValueUtil.getString("Settings_DeviceMode", "Phone"));
    }

    public static void setDeviceMode(String mode) {
        KeyValueUtil.put("Settings_DeviceMode", mode);
    }

    // 下载目录即当前下载位置
    public static String getDownloadPath(Context context) {
        // No key of its own: the path comes from the current download location on each call.
        return DownloadLocation.current(context).path;
    }
}
