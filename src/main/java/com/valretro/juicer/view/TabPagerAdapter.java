/*
 * Supplies a JViewPager with fragments and titles taken from a list of PageSource entries. getItem
 * asks the page source for a new fragment each time, unless the pager keeps every page offscreen.
 * In that case it reuses a fragment held weakly on the PageSource and makes a new one only after
 * the old one has been collected.
 */
package com.valretro.juicer.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * 翻页视图的适配器
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    // 数据源
    private List<JViewPager.PageSource> pages = new LinkedList<>();
    private JViewPager viewPager;

    /**
     * The pager's context must be a FragmentActivity, whose support FragmentManager then holds the
     * fragments.
     */
    public TabPagerAdapter(JViewPager viewPager) {
        // 使用宿主Activity的FragmentManager
        super(((FragmentActivity) viewPager.getContext()).getSupportFragmentManager());
        this.viewPager = viewPager;
    }

    public List<JViewPager.PageSource> getPages() {
        return pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int i) {
        JViewPager.PageSource pageSource = pages.get(i);
        // Caching applies only when the offscreen limit equals the page count, as with 3 pages and
        // limit 3. With limit 1 and 3 pages, every call creates a fresh fragment.
        if (viewPager.getOffscreenPageLimit() != getCount()) {
            return pageSource.getFragment(i);
        }

        // 所有页面常驻时，缓存Fragment
        if (pageSource.fragmentRef == null || pageSource.fragmentRef.get() == null) {
            pageSource.fragmentRef = new WeakReference<>(pageSource.getFragment(i));
        }
        return pageSource.fragmentRef.get();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle(position);
    }
}
