/*
 * Builds the JSON launch strings for the app. Each factory fills a fresh LaunchParam with one
 * action and only the fields that action uses, then serializes it with fastjson.
 */
package com.ralrelor.component;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class LaunchParam implements Serializable {
    public static final String Action_OpenDownload = "OpenDownload";
    public static final String Action_OpenShortCut = "OpenShortCut";
    public static final String Action_OpenUrl = "OpenUrl";

    public static final String Intent_Name = "LaunchParam";
    public static final String ShortCut_Type_QRCode = "qrcode";

    public String action;
    public String url;
    /**
     * Set only by getOpenUrl; false in every other payload.
     */
    public boolean urlExternal;

    /**
     * Used only by the OpenShortCut action; the other factories leave it at 0 and shortCutType
     * null.
     */
    public long shortCutId;
    public String shortCutType;

    public static String getOpenDownload() {
        LaunchParam params = new LaunchParam();
        params.action = Action_OpenDownload;
        return JSON.toJSONString(params);
    }

    public static String getOpenShortCut(String shortCutType, long shortCutId) {
        LaunchParam params = new LaunchParam();
        params.action = Action_OpenShortCut;
        params.shortCutType = shortCutType;
        params.shortCutId = shortCutId;
        return JSON.toJSONString(params);
    }

    public static String getOpenUrl(String url, boolean external) {
        LaunchParam params = new LaunchParam();
        params.action = Action_OpenUrl;
        params.url = url;
        params.urlExternal = external;
        return JSON.toJSONString(params);
    }
}
