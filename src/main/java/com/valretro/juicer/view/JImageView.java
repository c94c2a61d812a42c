/*
 * An ImageView whose picture comes from the value at the configured bind path. A string is loaded
 * through Glide, a Bitmap or resource id is set directly, and a missing value clears the view. A
 * styled attribute decides whether string loads cross-fade, and that choice also decides disk
 * caching.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import app.res.StyleableIds;

import app.util.UriUtil;

import binding.ConfigurableView;
import binding.JsonPathUtils;
import binding.ViewConfig;

public class JImageView extends ImageView implements ConfigurableView {

    private ViewConfig config;
    /**
     * Stays true when the layout gives no cross-fade attribute; when the attribute is present, its
     * value replaces this.
     */
    private boolean crossFade = true;

    public JImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            config = ViewConfig.fromAttributes(attrs);
            // The styled array is scanned by index, and only the cross-fade entry is read. It is
            // recycled right after, as TypedArray requires.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.IMAGE_VIEW_ATTRS);
            int count = typedArray.getIndexCount();
            int index;
            for (int i = 0; i < count; i++) {
                index = typedArray.getIndex(i);
                if (index == StyleableIds.IMAGE_VIEW_CROSS_FADE) {
                    crossFade = typedArray.getBoolean(index, false);
                }
            }
            typedArray.recycle();
        }
    }

    @Override
    public void applyData(JSONObject json) {
        // The value at the bind path may be a String, a Bitmap or a resource id; an absent path
        // yields null.
        Object imgObj = JsonPathUtils.getValueOr(json, config.bindPath, null);
        if (imgObj != null) {
            String src;
            if (imgObj instanceof String) {
                // A string starting with "content" is turned into a Uri by UriUtil before loading;
                // any other string goes to Glide as is. Glide is given the application context, so
                // the load is not tied to the hosting activity's lifecycle.
                src = (String) imgObj;
                // Only with crossFade does the image fade in, over 200 ms; without it the disk
                // cache is skipped too.
                if (crossFade) {
                    (src.startsWith("content") ?
                            Glide.with(getContext().getApplicationContext()).load(UriUtil.parseUri(src)) :
                            Glide.with(getContext().getApplicationContext()).load(src)
                    ).transition(DrawableTransitionOptions.withCrossFade(200)).into(this);
                } else {
                    (src.startsWith("content") ?
                            Glide.with(getContext().getApplicationContext()).load(UriUtil.parseUri(src)) :
                            Glide.with(getContext().getApplicationContext()).load(src)
                    ).diskCacheStrategy(DiskCacheStrategy.NONE).into(this);
                }
            } else if (imgObj instanceof Bitmap) {
                setImageBitmap((Bitmap) imgObj);
            } else {
                // Any other non-null value is cast to Integer and used as a drawable resource id;
                // a value of another type throws ClassCastException here.
                setImageResource((Integer) imgObj);
            }
        } else {
            // Clearing keeps a reused view from showing the image bound earlier.
            setImageDrawable(null);
        }
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }
}
