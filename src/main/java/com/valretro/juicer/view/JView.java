/*
 * A plain View that holds a binding config and ignores the bound data, so only its config flags
 * matter to the binding code.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import binding.ConfigurableView;
import binding.ViewConfig;

public class JView extends View implements ConfigurableView {

    private ViewConfig config;

    public JView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            // No config is built in layout-editor preview, where getConfig returns null.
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
