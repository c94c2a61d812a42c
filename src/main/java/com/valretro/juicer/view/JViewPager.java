/*
 * A ViewPager that creates its own TabPagerAdapter and lets callers append pages described by
 * PageSource objects. Swiping can be switched off without touching the adapter.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

public class JViewPager extends ViewPager {

    private TabPagerAdapter adapter;
    /**
     * When true, both touch methods return false, so the pager neither intercepts nor handles
     * touches and cannot be swiped. Pages can still be changed in code.
     */
    private boolean disableScroll;

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            adapter = new TabPagerAdapter(this);
            setAdapter(adapter);
        }
    }

    /**
     * With notify false, the page sits in the list unseen until notifyDataSetChanged is called, so
     * batches should notify once at the end.
     */
    public void addPage(PageSource fragmentSource, boolean notify) {
        adapter.getPages().add(fragmentSource);
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public TabPagerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here lets the touch reach the children instead of starting a swipe.
        return disableScroll ? false : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return disableScroll ? false : super.onTouchEvent(event);
    }

    public void setDisableScroll(boolean disable) {
        this.disableScroll = disable;
    }

    /**
     * 标签页数据源，外部自定义实现该类
     */
    public static abstract class PageSource {

        /**
         * 当前页标题
         */
        public abstract String getTitle(int position);

        /**
         * 实例化当前碎片页面
         */
        public abstract Fragment getFragment(int position);

        /**
         * The reference is weak, so keeping it does not stop the fragment from being
         * garbage-collected, and get() may return null.
         */
        public WeakReference<Fragment> fragmentRef;
    }
}
