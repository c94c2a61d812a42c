package com.webapp.core;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import app.signin.ScriptManager;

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

    public static WebappConfig getInstance() {
        return new WebappConfig(ScriptManager.getJsonObject(getApplicationContext(), "webapp"));
    }

    public String getPackageUrl() {
        return config.getString("packageUrl");
    }

    public String getManifestUrl() {
        return config.getString("manifestUrl");
    }

    public boolean isClearCache() {
        return config.getBooleanValue("clearCache");
    }

    // getInstance takes no Context, so the running application is asked for.
    private static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
