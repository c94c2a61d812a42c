/*
 * A LinearLayout that joins binding purely as a container: its applyData leaves the data unused,
 * and its config is flagged with traverseChildren.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;

import binding.ConfigurableView;
import binding.ViewConfig;

public class JLinearLayout extends LinearLayout implements ConfigurableView {

    private ViewConfig config;

    public JLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            config = ViewConfig.fromAttributes(attrs);
            // Set after the attributes are read, so every non-preview instance carries the flag no
            // matter what the XML says.
            config.traverseChildren = true;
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
