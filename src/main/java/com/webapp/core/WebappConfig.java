package com.webapp.core;

import com.alibaba.fastjson.JSONObject;

import app.signin.ScriptManager;
import app.util.AndroidUtils;

/**
 * The web apps' settings, read from the "webapp" object of the app's config: the package list
 * (package.json, the packages lie beside it as name.zip), the manifest of the published versions
 * and whether local copies are dropped on start.
 */
public class WebappConfig {

    private final JSONObject config;

    private WebappConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * Not a singleton: each call asks ScriptManager again and nothing is kept here.
     */
    public static WebappConfig getInstance() {
        return new WebappConfig(ScriptManager.getJsonObject(AndroidUtils.getApplicationContext(), "webapp"));
    }

    public String getPackageUrl() {
        // fastjson's getString gives null when the key is absent.
        return config.getString("packageUrl");
    }

    public String getManifestUrl() {
        return config.getString("manifestUrl");
    }

    public boolean isClearCache() {
        // getBooleanValue gives false when the key is absent, so local copies are kept unless the
        // config asks otherwise.
        return config.getBooleanValue("clearCache");
    }
}
