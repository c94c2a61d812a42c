/*
 * A ShapeableImageView that binds its image the same way JImageView does: strings through Glide,
 * Bitmaps and resource ids set directly, nothing clears the view. It also reads an optional corner
 * size, which rounds all four corners, and a cross-fade attribute. Unlike the other views, it
 * parses config and attributes even in layout-editor preview.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;

import app.res.StyleableIds;

import app.util.UriUtil;

import binding.ConfigurableView;
import binding.JsonPathUtils;
import binding.ViewConfig;

public class JShapeableImageView extends ShapeableImageView implements ConfigurableView {

    private ViewConfig config;
    /**
     * Stays true when the cross-fade attribute is absent; the attribute's own default is true as
     * well.
     */
    private boolean crossFade = true;

    public JShapeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Built without an isInEditMode check, so preview instances also get a config.
        config = ViewConfig.fromAttributes(attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.SHAPEABLE_IMAGE_VIEW_ATTRS);
        int count = typedArray.getIndexCount();
        int index;
        for (int i = 0; i < count; i++) {
            index = typedArray.getIndex(i);
            if (index == StyleableIds.SHAPEABLE_IMAGE_VIEW_CORNER_SIZE) {
                int radius = typedArray.getDimensionPixelSize(index, 0);
                if (radius > 0) {
                    // Applies the radius to all four corners and keeps the rest of the current
                    // shape model. A size of 0 leaves the shape unchanged.
                    ShapeAppearanceModel shapeAppearanceModel = getShapeAppearanceModel().toBuilder().setAllCorners(0, radius).build();
                    setShapeAppearanceModel(shapeAppearanceModel);
                }
                break;
            } else if (index == StyleableIds.SHAPEABLE_IMAGE_VIEW_CROSS_FADE) {
                crossFade = typedArray.getBoolean(index, true);
            }
        }
        typedArray.recycle();
    }

    @Override
    public void applyData(JSONObject json) {
        // The value at the bind path may be a String, a Bitmap or a resource id; an absent path
        // gives null.
        Object imgObj = JsonPathUtils.getValueOr(json, config.bindPath, null);
        if (imgObj != null) {
            String src;
            if (imgObj instanceof String) {
                // A string starting with "content" is parsed to a Uri by UriUtil, and other
                // strings go to Glide unchanged. Glide uses the application context, so loads are
                // not bound to the activity lifecycle.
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
                // Any other non-null value is treated as a drawable resource id; a non-Integer
                // throws ClassCastException.
                setImageResource((Integer) imgObj);
            }
        } else {
            // Clearing stops a reused view from showing its earlier image.
            setImageDrawable(null);
        }
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }
}
