/*
 * Abstract base for one page inside a TabContainer, with subclasses supplying the web view,
 * navigation and lifecycle methods. At construction it takes its activity, Browser and
 * PageListener from the tab and reads the ad-block default from AdBlockSettings. show and hide
 * pair visibility changes with resume and pause. close hides the page, destroys it and then
 * removes it from the tab's page container.
 */
package com.ralrelor.browser;

import app.signin.AdBlockSettings;

import android.view.View;
import android.widget.FrameLayout;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.webview.CommonWebView;

import app.util.AnimationHelper;
import app.util.ViewRemover;

import app.res2.ViewIds;

public abstract class BrowserPage extends FrameLayout {
    protected BaseActivity activity;
    protected Browser browser;
    protected TabContainer tab;
    protected PageListener pageListener;
    protected String initialUrl;
    protected boolean adBlockEnabled = true;
    public BrowserPage(TabContainer tab, String initialUrl) {
        super(tab.getContext());
        // The tab's context must be a BaseActivity, or this cast throws ClassCastException.
        this.activity = (BaseActivity) tab.getContext();
        this.browser = tab.getBrowser();
        this.tab = tab;
        this.pageListener = tab.getPageListener();
        this.initialUrl = initialUrl;

        // 广告拦截默认状态
        adBlockEnabled = AdBlockSettings.isAdBlockEnabled();
    }
    public void close() {
        // Hidden first so the page vanishes at once; destroy runs before removal from the
        // container is handed to ViewRemover.
        setVisibility(GONE);
        destroy();
        ViewRemover.postRemoveView(tab.getPageContainer(), this, null);
    }

    protected abstract void destroy();

    public abstract boolean canGoBack();

    public void hide() {
        setVisibility(GONE);
        pause();
    }

    public abstract void loadUrl(String url);

    public abstract void pause();

    public abstract void resume();

    public abstract void reload();

    public abstract Object getFavicon();

    public abstract String getTitle();

    public abstract String getUrl();

    public abstract CommonWebView getWebView();

    public void show() {
        setVisibility(VISIBLE);
        resume();
    }

    // 设置广告拦截开关
    public void setAdBlockEnable(boolean enabled) {
        adBlockEnabled = enabled;
    }

    // 遮罩控制
    public void setMaskVisible(boolean visible) {
        // The mask is looked up in this page's own view tree, so a page without one makes this a
        // no-op. Showing fades the mask in through AnimationHelper, while hiding takes effect at
        // once with no animation.
        View maskView = findViewById(ViewIds.mask);
        if (maskView == null) {
            return;
        }

        if (visible) {
            maskView.setVisibility(VISIBLE);
            AnimationHelper.fadeIn(maskView, 150, false, null);
        } else {
            maskView.setVisibility(GONE);
        }
    }

    public interface PageListener {
        void onPageTitleChanged(BrowserPage page);

        void onPageStateChanged(BrowserPage page, boolean selected);

        void onPageResumed(BrowserPage page);
    }
}
