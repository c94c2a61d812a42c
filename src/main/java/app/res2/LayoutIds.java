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
    public static final int addItemType = R.layout.browser_home_add_item;
    public static final int deviceListItem = R.layout.browser_device_list_item;
    public static final int deviceListView = R.layout.browser_device_list;
    public static final int dialogMenu = R.layout.browser_dialog_menu;
    public static final int dialogModules = R.layout.browser_dialog_modules;
    public static final int dialogOpenExternal = R.layout.browser_dialog_open_external;
    public static final int dialogPageScale = R.layout.browser_dialog_page_scale;
    public static final int dialogSavePassword = R.layout.browser_dialog_save_password;
    public static final int exitDialog = R.layout.browser_dialog_exit;
    public static final int findBarLayout = R.layout.browser_find_bar;
    public static final int headerLandscape = R.layout.browser_home_header_landscape;
    public static final int headerPortrait = R.layout.browser_home_header_portrait;
    public static final int homeLayout = R.layout.browser_home;
    public static final int itemModule = R.layout.browser_item_module;
    public static final int mainLayout = R.layout.browser_main;
    public static final int moduleGridLandscape = R.layout.browser_home_modules_landscape;
    public static final int moduleGridPortrait = R.layout.browser_home_modules_portrait;
    public static final int quickAccessItem = R.layout.browser_home_quick_access_item;
    public static final int selectorItemLayout = R.layout.browser_selector_item;
    public static final int selectorPanelLayout = R.layout.browser_selector_panel;
    public static final int tabBottomToolbar = R.layout.browser_tab_bottom_toolbar;
    public static final int tabIndicatorLayout = R.layout.browser_tab_indicator;
    public static final int tabItemLayout = R.layout.browser_tab_indicator_item;
    public static final int tabTopToolbar = R.layout.browser_tab_top_toolbar;
    public static final int tabViewLayout = R.layout.browser_tablet_tab;
    public static final int tabletLayout = R.layout.browser_tablet;
    public static final int webLayout = R.layout.browser_web_page;
    public static final int dialogHost = R.layout.browser_dialog_host;
    public static final int dialogUrlInput = R.layout.browser_dialog_url_input;
    public static final int requestListLayout = R.layout.browser_request_list;
    public static final int requestItemLayout = R.layout.browser_request_item;
    public static final int offlineListLayout = R.layout.browser_offline_list;
    public static final int offlineItemLayout = R.layout.browser_offline_item;
    public static final int requestCategoryItem = R.layout.browser_request_category;
    public static final int hostRuleItem = R.layout.browser_host_rule_item;
}
