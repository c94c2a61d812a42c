/*
 * Parses an #EXT-X-KEY line into METHOD, IV and a URI resolved against the playlist URL. A METHOD
 * of NONE or none clears all three, and ExtInf then treats the segment as unencrypted.
 */
package com.valretro.download.m3u8;

import java.io.Serializable;
import java.util.Map;

import m3u8.M3u8Merger;
import app.util.StringUtils;

public class ExtXKey implements Serializable
{
    public String METHOD;
    public String URI;
    public String IV;

    public static ExtXKey parse(String m3u8Url, String line)
    {
        ExtXKey extXKey = new ExtXKey();
        Map<String, String> attributes = M3u8Merger.parseAttributes(line);
        extXKey.METHOD = attributes.get("METHOD");
        extXKey.IV = attributes.get("IV");
        extXKey.URI = StringUtils.resolveUrl(m3u8Url, attributes.get("URI"));

        if ("none".equals(extXKey.METHOD) || "NONE".equals(extXKey.METHOD)){
            extXKey.METHOD = null;
            extXKey.URI = null;
            extXKey.IV = null;
        }
        return extXKey;
    }
}
