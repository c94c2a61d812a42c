/*
 * Hosts one browser tab as a stack of pages. The pages list holds that stack, and index 0 is the
 * page shown to the user. The constructor inflates a top or bottom toolbar layout and wires its
 * buttons to act on getCurrPage(). It also builds one PageListener through which the current
 * page's title and loading state reach the toolbar and the owning TabListener. openPage adds each
 * page to pageContainer and pushes it onto the front of the list with an open animation, and
 * closeCurrentPage pops it with a close animation. show, hide, pauseAll and closeAll act on the
 * whole stack.
 */
package com.ralrelor.browser;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.webview.CommonWebView;
import com.ralrelor.entity.QuickAccess;
import com.ralrelor.entity.ReadLater;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import app.net.callback.ResponseCallback;

import app.util.AnimationHelper;
import app.util.DialogHelper;
import app.util.StringUtils;
import app.util.ViewRemover;

import app.ui2.BookmarkFolderActivity;
import app.ui2.MediaListActivity;
import ui.UrlInputDialog;

import res.AnimIds;
import app.res2.LayoutIds;
import app.res2.ViewIds;

import app.browser.VfatApplication;
import app.signin.AdBlockSettings;
import app.signin.SignInHelper;

import binding.DataBinder;

public final class TabContainer extends FrameLayout {

    private Browser browser;
    /**
     * Passed to the URL input dialog, so URLs typed in this tab are entered in the same mode; read
     * back through isIncognito().
     */
    private boolean incognito;
    /**
     * A random UUID made once per tab in the constructor, so tabs showing the same URL still have
     * distinct ids.
     */
    protected String tabId;

    private LinearLayout navBar;
    private FrameLayout pageContainer;
    private TextView titleView;
    private TextView tabCountView;
    private View backButton;
    private View stopButton;

    /**
     * Page stack with the current page at index 0: openPage inserts at the front and
     * closeCurrentPage removes from the front, so older pages sit at higher indexes. A LinkedList
     * keeps those front inserts and removals cheap.
     */
    protected List<BrowserPage> pages = new LinkedList<>();
    /**
     * One listener shared by the pages of this tab and exposed through getPageListener(); its
     * title and state callbacks compare against getCurrPage() so that background pages cannot
     * change the toolbar.
     */
    private BrowserPage.PageListener pageListener;

    public TabContainer(Browser browser, boolean incognito, final TabListener tabListener) {
        super(browser.getContext());
        // In the layout editor preview the constructor stops here, leaving every field null.
        if (isInEditMode()) {
            return;
        }

        this.browser = browser;
        this.incognito = incognito;
        tabId = UUID.randomUUID().toString();

        // Any saved toolbar position other than "Top" keeps the bottom toolbar layout.
        int layoutId = LayoutIds.tabBottomToolbar;
        if (AdBlockSettings.getToolbarPosition(getContext()).equals("Top")) {
            layoutId = LayoutIds.tabTopToolbar;
        }
        DataBinder dataBinder = new DataBinder(getContext(), layoutId);
        addView(dataBinder.getRootView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        navBar = dataBinder.findViewTyped(ViewIds.navBar, LinearLayout.class);
        pageContainer = dataBinder.findViewTyped(ViewIds.pageContainer, FrameLayout.class);
        titleView = dataBinder.findViewTyped(ViewIds.title, TextView.class);
        tabCountView = dataBinder.findViewTyped(ViewIds.tabCount, TextView.class);
        backButton = dataBinder.findView(ViewIds.back);
        stopButton = dataBinder.findView(ViewIds.stop);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page is captured when the title is tapped, and the URL chosen in the dialog
                // loads into that same page rather than opening a new one.
                final BrowserPage page = getCurrPage();
                if (page != null) {
                    UrlInputDialog.show((BaseActivity) getContext(), page.getUrl(), incognito, url -> loadPage(page, url));
                }
            }

            private void loadPage(BrowserPage page, String url) {
                page.loadUrl(url);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadCurrent();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrowserPage page = getCurrPage();
                if (page != null) {
                    CommonWebView webView = page.getWebView();
                    if (webView != null) {
                        webView.stopLoading();
                    }
                }
            }
        });
        ((View) tabCountView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                browser.openTabIndicator();
            }
        });

        dataBinder.findView(ViewIds.addPage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BrowserPage page = getCurrPage();
                if (page != null) {
                    // The index chosen here drives the switch in addPage: 0 is Quick Access, 1 is
                    // Bookmark, 2 is Read Later.
                    String[] titles = new String[]{"Quick Access", "Bookmark", "Read Later"};
                    DialogHelper.showSingleChoice((Activity) getContext(), "Add Page to", titles,
                            which -> addPage(page, which));
                }
            }

            private void addPage(BrowserPage page, Integer which) {
                String title = page.getTitle();
                String url = page.getUrl();
                // Title or URL is still empty while the page loads, so nothing is saved and the
                // user is asked to wait.
                if (StringUtils.isEmpty(title) || StringUtils.isEmpty(url)) {
                    Toast.makeText(getContext(), "wait page load finish", Toast.LENGTH_SHORT).show();
                } else {
                    switch (which) {
                        case 0:
                            QuickAccess.addQuickAccess(title, url);
                            break;
                        case 1:
                            // Bookmarks are saved from the folder picker screen, so this case
                            // returns before the success toast.
                            BookmarkFolderActivity.launch(getContext(), title, url);
                            return;
                        case 2:
                            ReadLater.addReadLater(title, url);
                            break;
                        default:
                            // Any other index saves nothing and shows no toast.
                            return;
                    }
                    Toast.makeText(getContext(), "add success", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dataBinder.findView(ViewIds.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl("ralrelor://tab/home");
            }
        });
        dataBinder.findView(ViewIds.extract).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BrowserPage page = getCurrPage();
                if (page != null) {
                    VfatApplication.getInstance(getContext()).runIfLicensed(() -> extract(page));
                }
            }

            // Sends the page URL to the extract service with a loading indicator. The response's
            // script field goes to the page's web view through selectMedias, and each result that
            // call delivers opens MediaListActivity with the page's title and URL.
            private void extract(final BrowserPage page) {
                JSONObject params = new JSONObject();
                params.put("url", page.getUrl());

                SignInHelper.signInWithLoading((Activity) getContext(), "https://api.vendor.example/ralrelor/core/extract/v1", params,
                        new ResponseCallback() {
                            @Override
                            public void onSuccess(final JSONObject ret, int code) {
                                CommonWebView webView = page.getWebView();
                                // If the page has no web view by the time the response arrives,
                                // the result is dropped.
                                if (webView != null) {
                                    webView.selectMedias(ret.getString("script"), this::openExtracted);
                                }
                            }

                            private void openExtracted(JSONObject json) {
                                MediaListActivity.launch(getContext(), page.getTitle(), page.getUrl(), json);
                            }
                        });
            }
        });
        dataBinder.findView(ViewIds.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.signin.DialogHelper.showMenuDialog(TabContainer.this);
            }
        });

        pageListener = new BrowserPage.PageListener() {
            @Override
            public void onPageTitleChanged(BrowserPage page) {
                // Background pages report titles too; only the current page updates the title view
                // and notifies the tab listener.
                if (page == getCurrPage()) {
                    titleView.setText(page.getTitle());
                    tabListener.onTitleChanged(TabContainer.this);
                }
            }

            @Override
            public void onPageStateChanged(BrowserPage page, boolean loading) {
                if (page == getCurrPage()) {
                    // Loading and idle states swap the two buttons: while loading only stop is
                    // visible, otherwise only back is.
                    backButton.setVisibility(!loading ? View.VISIBLE : View.GONE);
                    stopButton.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onPageResumed(BrowserPage page) {
                // Unlike the other two callbacks this one does not check getCurrPage(), so
                // whichever page resumes takes over the title, toolbar and tab update.
                titleView.setText(page.getTitle());
                // The home page shows no nav bar; closeCurrentPage also hides it when a HomePage
                // is uncovered.
                if (page instanceof HomePage) {
                    navBar.setVisibility(View.GONE);
                } else {
                    // Button state is rebuilt from the web view because onPageStateChanged ignored
                    // any loading events sent while this page was not current.
                    boolean pageLoaded = page.getWebView().isPageLoaded();
                    backButton.setVisibility(pageLoaded ? View.VISIBLE : View.GONE);
                    stopButton.setVisibility(!pageLoaded ? View.VISIBLE : View.GONE);
                    navBar.setVisibility(View.VISIBLE);
                }
                tabListener.onTabUpdated(TabContainer.this);
            }
        };
    }

    /**
     * Tears down the whole tab: hides it at once, closes every page, empties the stack, then posts
     * removal of this view from the browser instead of removing it inline.
     */
    protected void closeAll() {
        setVisibility(View.GONE);

        for (BrowserPage page : pages) {
            page.close();
        }
        pages.clear();

        ViewRemover.postRemoveView(browser, this, null);
    }

    // Returns true when the tab has no pages left.
    protected boolean closeCurrentPage() {
        if (pages.isEmpty()) {
            return true;
        }
        BrowserPage first = pages.get(0);
        // While the top page has back history, the stack is left untouched and false is returned.
        if (first.canGoBack()) {
            return false;
        }
        // With pages [A, B], A is removed, B becomes current and both animate; the method returns
        // false because B remains. With [A] alone, A is closed with no animation and the method
        // returns true.
        if (pages.size() > 1) {
            final BrowserPage removed = pages.remove(0);
            final BrowserPage next = pages.get(0);
            if (next instanceof HomePage) {
                navBar.setVisibility(View.GONE);
            }
            AnimationHelper.startAnimationById(next, AnimIds.pageCloseEnter, null);
            // Closing waits for the exit animation's end, so the removed page stays on screen
            // while it animates out. Both pages are paused at the start, and only the uncovered
            // page is resumed at the end.
            AnimationHelper.startAnimationById(removed, AnimIds.pageCloseExit,
                    new AnimationHelper.AnimationCallback() {
                        @Override
                        public void onStart(Animation anim) {
                            next.setVisibility(View.VISIBLE);
                            next.pause();
                            removed.pause();
                        }

                        @Override
                        public void onEnd(Animation anim) {
                            removed.close();
                            next.resume();
                        }
                    });
        } else {
            pages.remove(0).close();
        }
        return pages.isEmpty();
    }

    protected void hide() {
        // Hides the tab and each page in it; show() makes the tab visible again.
        setVisibility(View.GONE);
        for (BrowserPage page : pages) {
            page.hide();
        }
    }

    protected Browser getBrowser() {
        return browser;
    }

    public BrowserPage getCurrPage() {
        // A tab with no pages has no current page, so callers here check for null before use.
        if (pages.isEmpty()) {
            return null;
        }
        return pages.get(0);
    }

    protected FrameLayout getPageContainer() {
        return pageContainer;
    }

    public BrowserPage.PageListener getPageListener() {
        return pageListener;
    }

    public String getTabId() {
        return tabId;
    }

    public String getTitle() {
        BrowserPage curPage = getCurrPage();
        if (curPage != null) {
            return curPage.getTitle();
        } else {
            return "blank";
        }
    }

    public String getUrl() {
        BrowserPage curPage = getCurrPage();
        if (curPage != null) {
            return curPage.getUrl();
        }
        return null;
    }

    public boolean isIncognito() {
        return incognito;
    }

    public void pauseAll() {
        for (BrowserPage page : pages) {
            page.pause();
        }
    }

    public void resumeCurrent() {
        BrowserPage page = getCurrPage();
        if (page != null) {
            page.resume();
        }
    }

    public void openPage(final BrowserPage page) {
        // The page is added hidden so that it does not appear before the transition chosen below
        // shows it.
        page.setVisibility(View.GONE);
        pageContainer.addView(page, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pages.add(0, page);
        // A home page has no URL to load and is shown at once, with no animation.
        if (page instanceof HomePage) {
            page.show();
        } else {
            if (pages.size() > 1) {
                final BrowserPage second = pages.get(1);
                if (second instanceof HomePage) {
                    // Coming from the home page, the new page loads and shows without the slide
                    // animation.
                    page.loadUrl(page.initialUrl);
                    page.show();
                } else {
                    // Between two web pages, the new page is made visible for its enter animation
                    // while the old one animates out under a mask. The new page only loads its
                    // initial URL once the exit animation ends, and then every page below the top
                    // is hidden.
                    page.setVisibility(View.VISIBLE);
                    AnimationHelper.startAnimationById(page, AnimIds.pageOpenEnter, null);
                    AnimationHelper.startAnimationById(second, AnimIds.pageOpenExit,
                            new AnimationHelper.AnimationCallback() {
                                @Override
                                public void onStart(Animation anim) {
                                    second.setMaskVisible(true);
                                }

                                @Override
                                public void onEnd(Animation anim) {
                                    page.loadUrl(page.initialUrl);
                                    page.show();
                                    second.pause();
                                    second.setMaskVisible(false);
                                    for (int i = 1; i < pages.size(); i++) {
                                        pages.get(i).hide();
                                    }
                                }
                            });
                }
            } else {
                // The first page of a tab loads and shows directly.
                page.loadUrl(page.initialUrl);
                page.show();
            }
        }
    }

    public void openUrl(String url) {
        // The home string, also sent by the Home button, opens a HomePage; any other string
        // becomes a WebPage with that URL.
        if ("ralrelor://tab/home".equals(url)) {
            openPage(new HomePage(this));
        } else {
            openPage(new WebPage(this, url));
        }
    }

    public void reloadCurrent() {
        BrowserPage page = getCurrPage();
        if (page != null) {
            page.reload();
        }
    }

    protected void show() {
        setVisibility(View.VISIBLE);
        // Shows only the top page and hides the rest, the same state openPage leaves after its
        // animation.
        if (!pages.isEmpty()) {
            pages.get(0).show();
            for (int i = 1; i < pages.size(); i++) {
                pages.get(i).hide();
            }
        }
    }

    protected void setTabCount(int count) {
        // Concatenated into a String because TextView.setText(int) would treat the number as a
        // string resource id.
        tabCountView.setText("" + count);
    }

    /**
     * Callbacks from this tab to its owner: onTabUpdated after any page resumes, onTitleChanged
     * when the current page's title changes.
     */
    public interface TabListener {
        void onTabUpdated(TabContainer tab);

        void onTitleChanged(TabContainer tab);
    }
}
