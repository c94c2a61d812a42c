package app.res2;

import com.valretro.vfat.R;

/**
 * Resource ids of the browser's screens.
 */
public final class ViewIds {
    public static final int autoEndLiveSwitch = R.id.autoEndLiveSwitch;
    public static final int bookmarkTitleText = R.id.bookmarkTitleText;
    public static final int bookmarkUrlText = R.id.bookmarkUrlText;
    public static final int cacheSizeText = R.id.cacheSizeText;
    public static final int clearCookiesCheck = R.id.clearCookiesCheck;
    public static final int clearFilesCheck = R.id.clearFilesCheck;
    public static final int clearFormDataCheck = R.id.clearFormDataCheck;
    public static final int clearHistoryCheck = R.id.clearHistoryCheck;
    public static final int clearWebCacheCheck = R.id.clearWebCacheCheck;
    public static final int clearWebStorageCheck = R.id.clearWebStorageCheck;
    public static final int cookieSwitch = R.id.cookieSwitch;
    public static final int cpuText = R.id.cpuText;
    public static final int darkModeValue = R.id.darkModeValue;
    public static final int dataSizeText = R.id.dataSizeText;
    public static final int defaultBrowserPanel = R.id.defaultBrowserPanel;
    public static final int defaultBrowserSwitch = R.id.defaultBrowserSwitch;
    public static final int deleteButton = R.id.deleteButton;
    public static final int desktopModeSwitch = R.id.desktopModeSwitch;
    public static final int deviceInfoText = R.id.deviceInfoText;
    public static final int downloadLocationName = R.id.downloadLocationName;
    public static final int downloadLocationPath = R.id.downloadLocationPath;
    public static final int downloadPathValue = R.id.downloadPathValue;
    public static final int emailText = R.id.emailText;
    public static final int emptyView = R.id.emptyView;
    public static final int floatButtonSwitch = R.id.floatButtonSwitch;
    public static final int fontSizeValue = R.id.fontSizeValue;
    public static final int fullscreenSwitch = R.id.fullscreenSwitch;
    public static final int groupLink = R.id.groupLink;
    public static final int hiddenSwitch = R.id.hiddenSwitch;
    public static final int imageSwitch = R.id.imageSwitch;
    public static final int imageView = R.id.imageView;
    public static final int indexView = R.id.indexView;
    public static final int javascriptSwitch = R.id.javascriptSwitch;
    public static final int landscapeSwitch = R.id.landscapeSwitch;
    public static final int listView = R.id.listView;
    public static final int miniAppSwitch = R.id.miniAppSwitch;
    public static final int moreButton = R.id.moreButton;
    public static final int noDefaultBrowserPanel = R.id.noDefaultBrowserPanel;
    public static final int pager = R.id.pager;
    public static final int popupBlockSwitch = R.id.popupBlockSwitch;
    public static final int qrImage = R.id.qrImage;
    public static final int qrcodeView = R.id.qrcodeView;
    public static final int searchEngineValue = R.id.searchEngineValue;
    public static final int searchInput = R.id.searchInput;
    public static final int threadCountValue = R.id.threadCountValue;
    public static final int titleInput = R.id.titleInput;
    public static final int titleView1 = R.id.titleView1;
    public static final int toolbarLayoutValue = R.id.toolbarLayoutValue;
    public static final int totalView = R.id.totalView;
    public static final int urlText = R.id.urlText;
    public static final int userAccount = R.id.userAccount;
    public static final int userAgentValue = R.id.userAgentValue;
    public static final int userAvatar = R.id.userAvatar;
    public static final int userName = R.id.userName;
    public static final int versionText = R.id.versionText;
    public static final int webView = R.id.webView;
}
