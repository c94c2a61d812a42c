/*
 * Represents a single-file representation; media is set to the fully resolved BaseURL chain
 * itself.
 */
package com.valretro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

public class SegmentBase implements Serializable {
    // 如：单一视频文件
    public String media;  // 这里有两种格式：包含 BaseURL、不包含 BaseURL，代码中统一转换成包含 BaseURL 的

    public static SegmentBase parse(String baseUrl, Element element) {
        SegmentBase obj = new SegmentBase();
        obj.media = baseUrl;
        return obj;
    }
}
