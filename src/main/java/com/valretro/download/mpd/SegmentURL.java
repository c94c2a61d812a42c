/*
 * Holds one explicit segment from a SegmentList. media is resolved against the current base URL;
 * mediaRange is kept as the raw attribute string and is null when absent.
 */
package com.valretro.download.mpd;

import java.io.Serializable;

import app.util.StringUtils;

import org.dom4j.Element;

public class SegmentURL implements Serializable {
    public String media;
    public String mediaRange;

    public static SegmentURL parse(String baseUrl, Element element) {
        SegmentURL obj = new SegmentURL();
        obj.mediaRange = element.attributeValue("mediaRange");
        String mediaUrl = element.attributeValue("media");
        mediaUrl = StringUtils.resolveUrl(baseUrl, mediaUrl);
        obj.media = mediaUrl;
        return obj;
    }
}
