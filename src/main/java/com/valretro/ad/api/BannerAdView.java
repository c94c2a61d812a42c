/*
 * Horizontally scrolling view that asks the ad manager to show a banner in itself as soon as it is
 * inflated. The banner number comes from an XML position attribute and falls back to 1.
 */
package com.valretro.ad.api;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import app.ads.api.AdManager;

import app.res.StyleableIds;

public class BannerAdView extends HorizontalScrollView {
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout previews stop here, so the editor never calls the ad handler.
        if (isInEditMode()) {
            return;
        }
        setScrollBarSize(0);
        int bannerId = 1;
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.BANNER_AD_VIEW_ATTRS);
        final int N = ta.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = ta.getIndex(i);
            if (attr == StyleableIds.BANNER_AD_VIEW_BANNER_POSITION) {
                bannerId = ta.getInt(attr, 1);
            }
        }
        ta.recycle();
        AdManager.getHandler().showBanner(context, this, bannerId);
    }
}
