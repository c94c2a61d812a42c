/*
 * Describes one segment to download: its content type and either an initialization URL or a media
 * URL. It also has a local file path, which neither factory sets.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import app.util.StringUtils;

public class MediaInfo implements Serializable {
    public String contentType;
    public String initialization;
    public String media;
    public String filePath;  // 本地文件路径

    public static MediaInfo parseInitialization(String url, String contentType) {
        MediaInfo obj = new MediaInfo();
        obj.initialization = url;
        obj.contentType = contentType;
        return obj;
    }

    public static MediaInfo parseMedia(String url, String contentType) {
        MediaInfo obj = new MediaInfo();
        obj.media = url;
        obj.contentType = contentType;
        return obj;
    }

    /**
     * Prefers media and falls back to initialization, so it works for objects from either factory.
     * It is excluded from JSON, so no extra mediaUrl property is written.
     */
    @JSONField(serialize = false)
    public String getMediaUrl() {
        String url = media;
        if (StringUtils.isEmpty(url)) {
            url = initialization;
        }
        return url;
    }
}
