/*
 * Holds one media segment of an HLS playlist: duration, optional byte range, resolved URL and the
 * key in effect. parse builds it from the tag lines collected before a URI line. getFileName
 * derives the cache file name from the URL and the range.
 */
package com.valretro.download.m3u8;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

import app.util.StringUtils;

public class ExtInf implements Serializable
{
    public double duration;
    public String byteRange;
    public String url;
    // 分片解密信息
    public ExtXKey extXKey;

    public static ExtInf parse(String m3u8Url, List<String> lines, ExtXKey extXKey)
    {
        ExtInf extInf = new ExtInf();
        // ExtXKey.parse clears METHOD for NONE, so a key that turns encryption off leaves extXKey
        // null.
        if (!(extXKey==null || StringUtils.isEmpty(extXKey.METHOD))) {
            extInf.extXKey = extXKey;
        }

        for(String line : lines)
        {
            if (line.startsWith("#"))
            {
                if (line.startsWith("#EXTINF"))
                {
                    try{
                        // "#EXTINF:9.009,title" gives 9.009. If the value cannot be parsed,
                        // duration stays 0.
                        extInf.duration = Double.parseDouble(line.split(":")[1].split(",")[0]);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (line.startsWith("#EXT-X-BYTERANGE"))
                {
                    // "#EXT-X-BYTERANGE:1000@2000" stores "1000@2000"; length comes before '@',
                    // offset after.
                    extInf.byteRange = line.split(":")[1].trim();
                }
            }
            else
            {
                extInf.url = StringUtils.resolveUrl(m3u8Url, line);
            }
        }
        return extInf;
    }

    @JSONField(serialize = false)
    public long getByteRangeLength()
    {
        if (StringUtils.isEmpty(byteRange)) {
            return 0;
        }
        String[] args = byteRange.split("@");
        return Long.parseLong(args[0]);
    }

    @JSONField(serialize = false)
    public long getByteRangeOffset()
    {
        if (StringUtils.isEmpty(byteRange)){
            return 0;
        }
        String[] args = byteRange.split("@");
        if (args.length<2){
            return 0;
        }
        // With no '@' the offset is 0; M3U8.parse appends an offset for segments after the first.
        return Long.parseLong(args[1]);
    }

    @JSONField(serialize = false)
    public String getFileName()
    {
        // URL u with range "1000@2000" hashes "u@2000-1000", and no range hashes "u@0-0". Ranges
        // of one URL therefore get separate files.
        String name = url+"@"+getByteRangeOffset()+"-"+getByteRangeLength();
        // WebVTT subtitle segments keep ".vtt": ffmpeg refuses WebVTT data in a file named .ts
        return StringUtils.md5(name)+(url.split("[?#]")[0].endsWith(".vtt") ? ".vtt" : ".ts");
    }
}
