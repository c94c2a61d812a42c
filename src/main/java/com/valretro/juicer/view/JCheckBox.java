/*
 * Makes a CheckBox a ConfigurableView whose checked state follows the boolean at the configured
 * bind path. When the user toggles it, the new state is written back through the config's
 * DataBinder, so the data and the box stay in step in both directions.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alibaba.fastjson.JSONObject;

import binding.ConfigurableView;
import binding.DataBinder;
import binding.JsonPathUtils;
import binding.ViewConfig;

public class JCheckBox extends CheckBox implements ConfigurableView, CompoundButton.OnCheckedChangeListener {

    private ViewConfig config;

    public JCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The config and the listener exist only outside layout-editor preview; in preview, config
        // stays null.
        if (!isInEditMode()) {
            config = ViewConfig.fromAttributes(attrs);
            setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void applyData(JSONObject json) {
        // A missing value at the path gives false, so the box is cleared. When the state actually
        // changes, setChecked also fires onCheckedChanged, which writes the same value back
        // through the binder.
        setChecked(JsonPathUtils.getBoolean(json, config.bindPath, false));
    }

    @Override
    public ViewConfig getConfig() {
        return this.config;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        DataBinder binder = config.binder;
        // Nothing is written back until a binder has been attached to the config and a bind path
        // is configured.
        if (binder != null && config.bindPath != null) {
            binder.setValue(this, config.bindPath, checked);
        }
    }
}
