/*
 * Holds one variant stream of a master playlist. parse reads its group of lines, the
 * #EXT-X-STREAM-INF attribute line plus the URI line after it, into raw attribute strings and a
 * resolved URL.
 */
package com.valretro.download.m3u8;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import m3u8.M3u8Merger;
import app.util.StringUtils;

public class ExtXStreamInf implements Serializable
{
    public String RESOLUTION;
    public String CODECS;
    public String BANDWIDTH;
    public String AUDIO;
    public String VIDEO;
    public String SUBTITLES;
    public String url;

    public static ExtXStreamInf parse(String m3u8Url, List<String> lines)
    {
        ExtXStreamInf extXStreamInf = new ExtXStreamInf();

        for(String line : lines)
        {
            if (line.startsWith("#"))
            {
                if (line.startsWith("#EXT-X-STREAM-INF"))
                {
                    // Attributes are kept as text; BANDWIDTH is not converted to a number here.
                    Map<String, String> attributes = M3u8Merger.parseAttributes(line);
                    extXStreamInf.RESOLUTION = attributes.get("RESOLUTION");
                    extXStreamInf.CODECS = attributes.get("CODECS");
                    extXStreamInf.BANDWIDTH = attributes.get("BANDWIDTH");
                    extXStreamInf.AUDIO = attributes.get("AUDIO");
                    extXStreamInf.VIDEO = attributes.get("VIDEO");
                    extXStreamInf.SUBTITLES = attributes.get("SUBTITLES");

                    // "unknown" has no readable height, so M3U8's sort puts such variants after
                    // those with a resolution.
                    if (StringUtils.isEmpty(extXStreamInf.RESOLUTION)){
                        extXStreamInf.RESOLUTION = "unknown";
                    }
                }
            }
            else
            {
                // The non-tag line is the variant's playlist URL; if a group had several, the last
                // one would win.
                extXStreamInf.url = StringUtils.resolveUrl(m3u8Url, line);
            }
        }
        return extXStreamInf;
    }

    @JSONField(serialize = false)
    public String getSummaryInfo()
    {
        // "1920x1080" with CODECS "avc1.640028,mp4a.40.2" gives "1920x1080 avc1.640028,mp4a.40.2".
        String info = RESOLUTION;
        if (!StringUtils.isEmpty(CODECS)){
            info += " "+CODECS;
        }
        return info;
    }
}
