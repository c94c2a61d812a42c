/*
 * Hosts a CommonWebView inside a tab and connects its callbacks to browser actions. Title and
 * progress changes go to pageListener, and popup windows become new tabs. Page start and finish
 * inject a script; finish also autofills passwords and records history outside incognito.
 * Downloads go to DownloadListActivity, and long-press DOM info opens a context menu. The
 * inherited adBlockEnabled flag is read by shouldOverrideUrl and injectScript and is refreshed in
 * reload. After destroy the web view is null, and resume, pause, getTitle, getUrl and getFavicon
 * fall back to defaults.
 */
package com.ralrelor.browser;

import app.signin.AdBlockSettings;
import app.signin.ScriptManager;
import app.res2.IconRes;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.ui2.DownloadListActivity;
import app.util.AndroidUtils;
import app.util.DialogHelper;
import app.util.DisplayUtils;
import app.util.StringUtils;
import app.util.UriUtil;
import app.browser.FindBar;
import app.browser.SelectorPanel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.DomInfo;
import com.valretro.common.webview.WebViewCallback;
import com.valretro.download.api.DownloadInfo;
import com.ralrelor.entity.AdblockRule;
import com.ralrelor.entity.History;
import com.ralrelor.entity.Password;
import com.ralrelor.entity.SiteSetting;

import java.util.LinkedList;
import java.util.List;

public final class WebPage extends BrowserPage {

    /**
     * Created the first time an element is inspected; reused as long as it is still attached to a
     * parent.
     */
    private SelectorPanel inspector;
    /**
     * Created by showFindBar and reused as long as it is still attached to a parent.
     */
    private FindBar findBar;
    private TextView progress;
    private CommonWebView webView;

    public WebPage(TabContainer tab, String initUrl) {
        super(tab, initUrl);
        View webLayout = LayoutInflater.from(getContext()).inflate(LayoutIds.webLayout, null);
        addView(webLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.webView = webLayout.findViewById(ViewIds.webView);
        this.progress = webLayout.findViewById(ViewIds.progressView);
        // setupWebView binds its callback to webView, so it must run after webView is looked up.
        setupWebView();
    }

    private void setupWebView() {
        WebViewCallback callback = new WebViewCallback(webView) {

            @Override
            public void onClose() {
                // only close me
                browser.closeTab(tab.tabId);
            }

            @Override
            public void onTitleChanged(String title) {
                pageListener.onPageTitleChanged(WebPage.this);
            }

            // 进度变化
            @Override
            public void onProgressChanged(int progress) {
                WebPage.this.progress.setText(progress + "%");
                // The page counts as loading below 100: 45 shows "45%" and true, while 100 shows
                // "100%" and false.
                pageListener.onPageStateChanged(WebPage.this, progress < 100);
            }

            // 新建窗口 windows.open
            @Override
            public WebView createPopupWebView() {
                // false opens a foreground tab (the background-tab menu item passes true), and the
                // new tab keeps this tab's incognito mode. The new page's web view is returned to
                // serve the popup.
                TabContainer newTab = browser.addTab(false, tab.isIncognito());
                WebPage newPage = new WebPage(newTab, null);
                newTab.openPage(newPage);
                return newPage.getWebView();
            }

            // load page
            @Override
            public void onPageStarted(String url) {
                runPageScript(WebPage.this);
            }

            @Override
            public void onPageFinished(String url) {
                // The script is injected again on finish as well as on start.
                runPageScript(WebPage.this);
                // autofill
                Password.autofill(webView);
                // add to history
                if(!tab.isIncognito()){
                    // History is skipped for incognito tabs.
                    History.addHistory(webView.getTitle(), webView.getUrl());
                }
                // pause acts only on a page that has finished loading, so a page hidden while
                // loading is paused here once its load completes.
                if (getVisibility() == GONE) pause();
            }

            @Override
            public void onGoBack() {
                // Going back past the start of history closes the current tab.
                browser.closeCurrentTab();
            }

            @Override
            public boolean shouldAllowUrl(String url) {
                // An empty URL is allowed. Otherwise the target's host is checked, and a blocked
                // host shows a toast and returns false.
                if (StringUtils.isEmpty(url)) return true;
                Uri mUri = Uri.parse(url);
                String host = mUri.getHost();
                if (SiteSetting.canBlockOpenTab(host)) {
                    Toast.makeText(getContext(), "block open tab", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }

            @Override
            public void onResourceRequest(WebResourceRequest request) {
                // The block check uses the host of the page currently shown, not the request's
                // URL; with no current URL nothing happens.
                String url = webView.getUrl();
                if (StringUtils.isEmpty(url)) return;
                Uri mUri = UriUtil.parseUri(url);
                String host = mUri.getHost();
                if (SiteSetting.canBlockOpenApp(host)) {
                    Toast.makeText(getContext(), "block open external app", Toast.LENGTH_SHORT).show();
                } else {
                    app.signin.DialogHelper.showOpenExternalDialog((BaseActivity) getContext(), host, request.getUrl());
                }
            }

            @Override
            public void loadRequestUrl(WebResourceRequest request) {
                String url = request.getUrl().toString();
                // The request's URL is opened in this same tab.
                tab.openUrl(url);
            }

            // adBlock
            @Override
            public boolean shouldOverrideUrl(String url) {
                // true means the URL is blocked; that needs both ad blocking on for this page and
                // a matching AdblockRule.
                return adBlockEnabled && AdblockRule.canBlock(url);
            }

            @Override
            public void onDownloadStart(String url, String userAgent, String mimeType, long fileLength) {
                // The current page URL is recorded with the file URL, and the size and MIME type
                // come from the callback.
                DownloadInfo loadInfo = new DownloadInfo(webView.getUrl(), url);
                loadInfo.fileLength = fileLength;
                loadInfo.mimeType = mimeType;
                DownloadListActivity.addDownloadTask((BaseActivity) getContext(), loadInfo);
            }

            @Override
            public void onDomInfo(DomInfo domInfo) {
                // Menu items depend on what was pressed: a link adds three, an image three, a
                // selector one, so a linked image gives six. The switch matches on these label
                // strings, so labels and cases must stay identical.
                List<String> items = new LinkedList<>();
                if (!StringUtils.isEmpty(domInfo.aHref)) {
                    items.add("Open In New Tab");
                    items.add("Open In Background Tab");
                    items.add("Copy Url");
                }
                if (!StringUtils.isEmpty(domInfo.imgSrc)) {
                    items.add("Download Image");
                    items.add("Open Image In New Tab");
                    items.add("Search Google For This Image");
                }
                if (!StringUtils.isEmpty(domInfo.selector)) {
                    items.add("Inspect Element And Delete");
                }
                // If nothing usable was under the press, no dialog is shown.
                if (items.isEmpty()) return;
                DialogHelper.showSingleChoice((Activity) getContext(), "Select", items.toArray(new String[items.size()]), which -> {
                    String item = items.get(which);
                    switch (item) {
                        case "Download Image":
                            DownloadInfo loadInfo = new DownloadInfo(webView.getUrl(), domInfo.imgSrc);
                            DownloadListActivity.addDownloadTask((BaseActivity) getContext(), loadInfo);
                            break;
                        case "Open Image In New Tab":
                            browser.addTab(false, tab.isIncognito()).openUrl(domInfo.imgSrc);
                            break;
                        case "Copy Url":
                            AndroidUtils.copyToClipboard(getContext(), domInfo.aHref);
                            Toast.makeText(getContext(), "copy to clipboard", Toast.LENGTH_SHORT).show();
                            break;
                        case "Open In New Tab":
                            browser.addTab(false, tab.isIncognito()).openUrl(domInfo.aHref);
                            Toast.makeText(getContext(), "new tab created", Toast.LENGTH_SHORT).show();
                            break;
                        case "Open In Background Tab":
                            browser.addTab(true, tab.isIncognito()).openUrl(domInfo.aHref);
                            Toast.makeText(getContext(), "new tab created in background", Toast.LENGTH_SHORT).show();
                            break;
                        case "Inspect Element And Delete":
                            // A new panel is made when none exists or the last one was removed
                            // from its parent.
                            if (inspector == null || inspector.getParent() == null) {
                                inspector = new SelectorPanel(webView);
                                RelativeLayout parent = (RelativeLayout) webView.getParent();
                                // The panel is 284dp wide, with its height set by its content. It
                                // sits at the bottom right with a 4dp margin.
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(getContext(), 284), LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                params.setMargins(0, 0, DisplayUtils.dpToPx(getContext(), 4), DisplayUtils.dpToPx(getContext(), 4));
                                parent.addView(inspector, params);
                            }
                            // Both a new and a reused panel get the pressed element's selector.
                            inspector.setSelector(domInfo.selector);
                            break;
                        case "Search Google For This Image":
                            // The image URL is URL-encoded into the query and opened in this tab.
                            String url = "https://images.google.com/searchbyimage?image_url=" + StringUtils.urlEncode(domInfo.imgSrc);
                            tab.openUrl(url);
                            break;
                    }
                });
            }

        };
        // set and add
        webView.setup(new FullscreenChromeClient(
                        browser.getFullscreenContainer(),
                        findViewById(ViewIds.fullscreenContainer),
                        tab.isIncognito()),
                callback
        );
        // add javascript interface
        webView.addJavascriptInterface(new JsBridge(webView), "__ralrelor__");
    }


    /**
     * Builds the script from ScriptManager using the current ad-block flag, then runs it without a
     * result callback.
     */
    private void injectScript() {
        String injectScript = ScriptManager.getInjectScript(getContext(), webView, adBlockEnabled);
        webView.evaluateJavascript(injectScript, null);
    }

    /**
     * Static wrapper that lets the callback call the private injectScript.
     */
    static void runPageScript(WebPage webPage) {
        webPage.injectScript();
    }


    // -------------------------------------------------
    // Page
    // -------------------------------------------------

    @Override
    protected void destroy() {
        if (webView != null) {
            webView.destroy();
            // Cleared so later resume, pause and getter calls take their null branches.
            webView = null;
        }
    }

    @Override
    public boolean canGoBack() {
        // do go back
        if (webView.canGoBack()) {
            // Stops the current load before going back, and returns true so the back press is
            // handled here.
            webView.stopLoading();
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void loadUrl(String url) {
        // Empty URLs are ignored.
        if (!StringUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void resume() {
        if (webView != null) {
            // CookieManager is process-wide, so re-reading the setting on every resume applies it
            // to all web views.
            CookieManager.getInstance().setAcceptCookie(AdBlockSettings.isCookieEnabled());
            webView.onResume();
            pageListener.onPageResumed(this);
        }
    }

    @Override
    public void pause() {
        // only pause a page that has finished loading
        if (webView != null && webView.isPageLoaded()) {
            webView.onPause();
        }
    }

    @Override
    public String getTitle() {
        // Falls back to "blank" after destroy or when the title is empty; other titles are
        // trimmed.
        if (webView == null) return "blank";
        String title = webView.getTitle();
        if (StringUtils.isEmpty(title)) return "blank";
        return title.trim();
    }

    @Override
    public String getUrl() {
        return webView == null ? null : webView.getUrl();
    }

    @Override
    public Object getFavicon() {
        // Incognito tabs always get the incognito icon; other tabs get the site favicon, or the
        // default icon when none exists.
        if (tab.isIncognito()) {
            return IconRes.incognitoIcon;
        }
        if (webView != null) {
            Bitmap bitmap = webView.getFavicon();
            if (bitmap != null) {
                return bitmap;
            } else {
                return IconRes.defaultIcon;
            }
        }
        return IconRes.defaultIcon;
    }

    @Override
    public CommonWebView getWebView() {
        return webView;
    }

    @Override
    public void reload() {
        // Re-reads the ad-block setting so a change applies on reload, then stops the current load
        // before reloading.
        adBlockEnabled = AdBlockSettings.isAdBlockEnabled();
        webView.stopLoading();
        webView.reload();
    }

    public void showFindBar() {
        // The bar spans the full width at the bottom with 8dp margins and is reused as long as it
        // stays attached.
        if (findBar == null || findBar.getParent() == null) {
            findBar = new FindBar(webView);
            RelativeLayout parent = (RelativeLayout) webView.getParent();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            int margin = DisplayUtils.dpToPx(getContext(), 8);
            params.setMargins(margin, margin, margin, margin);
            parent.addView(findBar, params);
        }
    }

}
