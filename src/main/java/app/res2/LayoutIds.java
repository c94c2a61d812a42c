package app.res2;

import com.valretro.vfat.R;

/**
 * Resource ids of the browser's screens.
 */
public final class LayoutIds {
    public static final int signInLayout = R.layout.account_sign_in;
    public static final int activitySignOut = R.layout.account_sign_out;
    public static final int activityAbout = R.layout.library_activity_about;
    public static final int adblockRulesLayout = R.layout.library_adblock_rules;
    public static final int ruleItemLayout = R.layout.library_item_rule;
    public static final int activityAdblockRules = R.layout.library_activity_adblock_rules;
    public static final int itemAdblockRule = R.layout.library_item_adblock_rule;
    public static final int activity_bookmark_folder = R.layout.library_activity_bookmark_folder;
    public static final int item_bookmark_folder = R.layout.library_item_bookmark_folder;
    public static final int cleanDataActivity = R.layout.library_clean_data;
    public static final int activityDefaultBrowser = R.layout.library_activity_default_browser;
    public static final int activity_history = R.layout.library_activity_history;
    public static final int item_history_date = R.layout.library_item_history_date;
    public static final int item_history = R.layout.library_item_history;
    public static final int activityPasswordList = R.layout.library_activity_password_list;
    public static final int itemPassword = R.layout.library_item_password;
    public static final int activityQrCode = R.layout.library_activity_qr_code;
    public static final int readLaterActivity = R.layout.library_read_later;
    public static final int readLaterItem = R.layout.library_read_later_item;
    public static final int activity_search_engine = R.layout.library_activity_search_engine;
    public static final int activity_search_engine_item = R.layout.library_activity_search_engine_item;
    public static final int item_search_engine = R.layout.library_item_search_engine;
    public static final int activity_search_engine_edit = R.layout.library_activity_search_engine_edit;
    public static final int activityUpgrade = R.layout.library_activity_upgrade;
    public static final int activity_whats_app_group = R.layout.library_activity_whats_app_group;
    public static final int settingsActivity = R.layout.library_settings;
    public static final int activity_bookmark_edit = R.layout.library_activity_bookmark_edit;
    public static final int activity_image_viewer = R.layout.library_activity_image_viewer;
    public static final int activity_image_viewer_item = R.layout.library_activity_image_viewer_item;
    public static final int activitySiteSettings = R.layout.library_activity_site_settings;
    public static final int itemSiteSetting = R.layout.library_item_site_setting;
}
