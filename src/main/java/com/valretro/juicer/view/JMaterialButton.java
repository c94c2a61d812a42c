/*
 * A MaterialButton carrying a binding config but ignoring the data in applyData. Flags in its
 * config, such as list part clicks, are still read by code like JListAdapter.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.button.MaterialButton;

import binding.ConfigurableView;
import binding.ViewConfig;

public class JMaterialButton extends MaterialButton implements ConfigurableView {

    private ViewConfig config;

    public JMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Preview builds leave config null.
        if (!isInEditMode()) {
            config = ViewConfig.fromAttributes(attrs);
        }
    }

    @Override
    public void applyData(JSONObject json) {
    }

    @Override
    public ViewConfig getConfig() {
        return this.config;
    }
}
