/*
 * Holds a SegmentList's initialization segment: the raw range attribute and the sourceURL resolved
 * against the BaseURL chain in effect. Mpd.getMediaList emits it ahead of the media segments.
 */
package com.valretro.download.mpd;

import java.io.Serializable;

import app.util.StringUtils;

import org.dom4j.Element;

public class Initialization implements Serializable {
    public String range;
    public String sourceURL;

    public static Initialization parse(String baseUrl, Element element) {
        Initialization obj = new Initialization();
        obj.range = element.attributeValue("range");
        String sourceURL = element.attributeValue("sourceURL");
        sourceURL = StringUtils.resolveUrl(baseUrl, sourceURL);
        obj.sourceURL = sourceURL;
        return obj;
    }
}
