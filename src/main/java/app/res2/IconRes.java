/*
 * Gathers the drawable ids the browser's screens draw: the default avatar, one icon per search
 * engine plus one named other, device type icons, and icons and backgrounds for states such as
 * active, ad block, content block and night mode, each a copy of its R.drawable id.
 */
package app.res2;

import com.valretro.vfat.R;

/**
 * Resource ids of the browser's screens.
 */
public final class IconRes {
    /**
     * defaultAvatar and the engine icons come from library_ and data_ drawables, the rest from
     * browser_ ones, so their files sit under different name prefixes.
     */
    public static final int defaultAvatar = R.drawable.library_default_avatar;
    public static final int engineGoogle = R.drawable.data_engine_google;
    public static final int engineBing = R.drawable.data_engine_bing;
    public static final int engineDuckDuckGo = R.drawable.data_engine_duckduckgo;
    public static final int engineOther = R.drawable.data_engine_other;
    public static final int activeBackground = R.drawable.browser_active_background;
    public static final int adBlockActive = R.drawable.browser_adblock_active;
    public static final int contentBlockActive = R.drawable.browser_content_block_active;
    public static final int defaultIcon = R.drawable.browser_default_icon;
    /**
     * The four device icons stand for Android, iOS, TV and web, by their drawable names.
     */
    public static final int deviceAndroid = R.drawable.browser_device_android;
    public static final int deviceIos = R.drawable.browser_device_ios;
    public static final int deviceTv = R.drawable.browser_device_tv;
    public static final int deviceWeb = R.drawable.browser_device_web;
    public static final int homeIcon = R.drawable.browser_home_icon;
    public static final int incognitoIcon = R.drawable.browser_incognito_icon;
    public static final int nightModeActive = R.drawable.browser_night_mode_active;
    public static final int notificationIcon = R.drawable.browser_notification_icon;
    public static final int panelBackground = R.drawable.browser_panel_background;
    public static final int qrcodeIcon = R.drawable.browser_qrcode_icon;
}
