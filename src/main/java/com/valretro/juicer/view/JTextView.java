/*
 * A TextView that shows the value at the configured bind path as text, with an empty string when
 * the value is missing.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import binding.ConfigurableView;
import binding.JsonPathUtils;
import binding.ViewConfig;

public class JTextView extends TextView implements ConfigurableView {

    private ViewConfig config;

    public JTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            config = ViewConfig.fromAttributes(attrs);
        }
    }

    @Override
    public void applyData(JSONObject json) {
        Object value = JsonPathUtils.getValueOr(json, config.bindPath, null);
        // Any value goes through String.valueOf, so 42 shows as "42" and true as "true"; null
        // shows as empty text, not "null".
        setText(value != null ? String.valueOf(value) : "");
    }

    @Override
    public ViewConfig getConfig() {
        return this.config;
    }
}
