/*
 * Holds one #EXT-X-MEDIA rendition, such as an audio or subtitle track, parsed from its attribute
 * line, with a readable label used for sorting and display.
 */
package com.valretro.download.m3u8;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Map;

import m3u8.M3u8Merger;
import app.util.StringUtils;

public class ExtXMedia implements Serializable
{
    public String TYPE;
    public static final String Type_AUDIO = "AUDIO";
    public static final String Type_SUBTITLES = "SUBTITLES";

    public String GROUP_ID;
    public String NAME;
    public String LANGUAGE;
    public String URI;

    public static ExtXMedia parse(String m3u8Url, String line)
    {
        ExtXMedia extXMedia = new ExtXMedia();
        Map<String, String> attributes = M3u8Merger.parseAttributes(line);
        extXMedia.TYPE = attributes.get("TYPE");
        extXMedia.GROUP_ID = attributes.get("GROUP-ID");
        extXMedia.NAME = attributes.get("NAME");
        extXMedia.LANGUAGE = attributes.get("LANGUAGE");

        // The URI is resolved only when present. Otherwise it stays null, and M3U8.parse then
        // drops the rendition.
        if (attributes.get("URI")!=null) {
            extXMedia.URI = StringUtils.resolveUrl(m3u8Url, attributes.get("URI"));
        }

        // The default keeps getSummaryInfo from starting with "null".
        if (StringUtils.isEmpty(extXMedia.NAME)){
            extXMedia.NAME = "unknown";
        }
        return extXMedia;
    }

    @JSONField(serialize = false)
    public String getSummaryInfo()
    {
        // NAME "English" with LANGUAGE "en" gives "English en"; with no language, just "English".
        String info = NAME;
        if (!StringUtils.isEmpty(LANGUAGE)){
            info += " " + LANGUAGE;
        }
        return info;
    }
}
