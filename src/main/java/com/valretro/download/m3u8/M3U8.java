/*
 * Parses HLS playlist text, master or media, into variant, rendition and segment lists. Tag lines
 * gather in contentLines until a URI line closes the group, which then becomes a variant if it has
 * #EXT-X-STREAM-INF or a segment if it has #EXTINF. Key, media, sequence and duration tags are
 * handled on the spot, and the last key seen applies to later segments. After parsing, variants
 * are sorted by height and renditions by label. Helpers report encryption, live status and master
 * type, and write a local playlist that points at cached segment files.
 */
package com.valretro.download.m3u8;

import com.alibaba.fastjson.annotation.JSONField;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import m3u8.M3u8Merger;
import app.util.StringUtils;

import org.apache.commons.io.FileUtils;

public final class M3U8 implements Serializable
{
    private final static String tag = M3U8.class.getSimpleName();

    public String m3u8Url;

    // 最大分片时长 转化为long
    public long EXT_X_TARGETDURATION = 0;
    public boolean EXT_X_ENDLIST = false;
    // 媒体序列号
    public String EXT_X_MEDIA_SEQUENCE;
    /**
     * Segments in playlist order. Byte-range offsets are filled in from the previous entry.
     */
    public List<ExtInf> EXT_INF_LIST = new LinkedList<>();
    public List<ExtXStreamInf> EXT_X_STREAM_INF_LIST = new LinkedList<>();
    public List<ExtXMedia> EXT_X_MEDIA_LIST = new LinkedList<>();

    public static M3U8 parse(String m3u8Url, String m3u8Text)
    {
        Log.d(tag, "加载m3u8内容:"+m3u8Text);

        M3U8 m3u8 = new M3U8();
        m3u8.m3u8Url = m3u8Url;

        List<String> contentLines = new LinkedList<>();

        // 当前生效的加密信息
        ExtXKey extXKey = null;

        // The limit keeps trailing empty strings; they are skipped below. trim also strips the
        // '\r' of CRLF text.
        String[] lines = m3u8Text.split("\n", Integer.MAX_VALUE);
        for(String line : lines)
        {
            line = line.trim();
            if (StringUtils.isEmpty(line)){
                continue;
            }

            if (!line.startsWith("#")){
                // The URI line is added to the group, so the entry's parse sees it and sets url
                // from it.
                contentLines.add(line);

                // 分组检测m3u8列表
                for (String contentLine : contentLines)
                {
                    // The first matching tag in the group decides its kind. A group with neither
                    // tag is discarded when the list is cleared.
                    if (contentLine.startsWith("#EXT-X-STREAM-INF"))
                    {
                        ExtXStreamInf extXStreamInf = ExtXStreamInf.parse(m3u8Url, contentLines);
                        m3u8.EXT_X_STREAM_INF_LIST.add(extXStreamInf);
                        break;
                    }

                    if (contentLine.startsWith("#EXTINF"))
                    {
                        ExtInf extInf = ExtInf.parse(m3u8Url, contentLines, extXKey);
                        // A previous range "1000@0" followed by "500" gives "500@1000". The first
                        // segment keeps no offset, and it reads as 0.
                        if (extInf.byteRange != null && !extInf.byteRange.contains("@") && !m3u8.EXT_INF_LIST.isEmpty()) {
                            // A range without an offset starts right after the previous segment's range
                            ExtInf previous = m3u8.EXT_INF_LIST.get(m3u8.EXT_INF_LIST.size() - 1);
                            extInf.byteRange += "@" + (previous.getByteRangeOffset() + previous.getByteRangeLength());
                        }
                        m3u8.EXT_INF_LIST.add(extInf);
                        break;
                    }
                }

                 // The next group starts after this URI line
                 contentLines.clear();
                 continue;
            }

            if (line.toUpperCase().startsWith("#EXT-X-ENDLIST"))
            {
                // 之后的行不再解析
                m3u8.EXT_X_ENDLIST = true;
                // Lines after the end marker are not parsed at all.
                break;
            }

            if (line.toUpperCase().startsWith("#EXT-X-DISCONTINUITY"))
            {
                // 忽略不连续标记
                continue;
            }

            if (line.toUpperCase().startsWith("#EXT-X-TARGETDURATION"))
            {
                m3u8.EXT_X_TARGETDURATION = Long.parseLong(line.split(":")[1]);
                continue;
            }

            // Checked before "#EXT-X-MEDIA", which is a prefix of this tag; reversing the order
            // would parse sequence lines as renditions.
            if (line.toUpperCase().startsWith("#EXT-X-MEDIA-SEQUENCE"))
            {
                m3u8.EXT_X_MEDIA_SEQUENCE = line.split(":")[1].trim();
                continue;
            }

            if (line.toUpperCase().startsWith("#EXT-X-MEDIA"))
            {
                ExtXMedia media = ExtXMedia.parse(m3u8Url, line);

                // 只保留指向m3u8的媒体，字幕还需带语言
                if (!StringUtils.isEmpty(media.URI))
                {
                    // Only the URI's path is tested, so a query string does not hide the ".m3u8"
                    // ending.
                    String extension = Uri.parse(media.URI).getPath();
                    if (extension.endsWith(".m3u8")) {
                        if (!ExtXMedia.Type_SUBTITLES.equals(media.TYPE))
                        {
                            m3u8.EXT_X_MEDIA_LIST.add(media);
                        }
                        else if (!StringUtils.isEmpty(media.LANGUAGE)) {
                            m3u8.EXT_X_MEDIA_LIST.add(media);
                        }
                    }
                }

                continue;
            }

            if (line.toUpperCase().startsWith("#EXT-X-KEY"))
            {
                // The key stays in effect for every following segment until the next key line.
                extXKey = ExtXKey.parse(m3u8Url, line);
                continue;
            }

            // 其他标签行加入内容行
            contentLines.add(line);
        }

        // sort after parse
        if (!m3u8.EXT_X_STREAM_INF_LIST.isEmpty())
        {
            // Sorts highest first by the number after 'x': "1920x1080" comes before "1280x720". A
            // resolution with no readable height, such as "unknown", sorts after ones that have a
            // height.
            m3u8.EXT_X_STREAM_INF_LIST.sort( (first, second) -> {
                // 从高到低
                String r1 = first.RESOLUTION == null ? "" : first.RESOLUTION;
                String r2 = second.RESOLUTION == null ? "" : second.RESOLUTION;
                if (r1.equals(r2)) {
                    return 0;
                }
                int h1;
                try{
                    h1 = Integer.parseInt(r1.split("x")[1]);
                }catch (Exception e){
                    return 1;
                }
                int h2;
                try{
                    h2 = Integer.parseInt(r2.split("x")[1]);
                }catch (Exception e){
                    return -1;
                }

                if (h1>h2){
                    return -1;
                }

                if (h1<h2){
                    return 1;
                }

                return 0;
            });
        }
        if (!m3u8.EXT_X_MEDIA_LIST.isEmpty()) {
            // Renditions are ordered by their label text, compared as strings.
            m3u8.EXT_X_MEDIA_LIST.sort((o1, o2) -> {
                return o1.getSummaryInfo().compareTo(o2.getSummaryInfo());
            });
        }

        return m3u8;
    }

    @JSONField(serialize = false)
    public String getEncryptMethod()
    {
        String encryptMethod = null;
        for(ExtInf extInf : EXT_INF_LIST)
        {
            if (extInf.extXKey!=null)
            {
                if (extInf.extXKey.METHOD.equals("AES-128"))
                {
                    encryptMethod = "AES-128";
                    continue;
                }
                else
                {
                    return extInf.extXKey.METHOD;
                }
            }
        }
        return encryptMethod;
    }

    @JSONField(serialize = false)
    public List<ExtXMedia> getGroupExtXMedia(String type, String groupId)
    {
        List<ExtXMedia> list = new LinkedList<>();
        for(ExtXMedia media : EXT_X_MEDIA_LIST)
        {
            if (StringUtils.equalsNullable(type, media.TYPE) &&
                    StringUtils.equalsNullable(groupId, media.GROUP_ID)) {
                list.add(media);
            }
        }
        return list;
    }

    @JSONField(serialize = false)
    public boolean isEncrypted()
    {
        for(ExtInf extInf : EXT_INF_LIST)
        {
            if (extInf.extXKey!=null){
                return true;
            }
        }
        return false;
    }

    @JSONField(serialize = false)
    public boolean isLive()
    {
        // Live means no end marker and a media sequence that is set and not "0". A playlist with
        // sequence "0" and no end marker counts as not live.
        boolean isLive = !EXT_X_ENDLIST &&
                !StringUtils.isEmpty(EXT_X_MEDIA_SEQUENCE) &&
                !EXT_X_MEDIA_SEQUENCE.equals("0");

        Log.d(tag, "判断是否是直播:EXT_X_ENDLIST="+EXT_X_ENDLIST+
                ", EXT_X_MEDIA_SEQUENCE="+EXT_X_MEDIA_SEQUENCE+", isLive="+isLive);

        return isLive;
    }

    @JSONField(serialize = false)
    public boolean isMaster(){
        return !EXT_X_STREAM_INF_LIST.isEmpty();
    }

    @JSONField(serialize = false)
    public void toLocalM3U8File(File m3u8File, String cacheDir) throws IOException
    {
        if (m3u8File.exists()){
            m3u8File.delete();
        }

        // Segment paths are built by concatenation, so a separator is appended when missing.
        if (!cacheDir.endsWith("/")){
            cacheDir += "/";
        }

        List<ExtInf> extInfList = new LinkedList<>();
        for(ExtInf extInf : this.EXT_INF_LIST)
        {
            File cache = new File(cacheDir + extInf.getFileName());
            if (cache.exists() && cache.isFile() && cache.length()>0) {
                ExtInf ext = new ExtInf();
                ext.duration = extInf.duration;
                ext.url = cache.getName();
                extInfList.add(ext);
            }
        }

        if (!extInfList.isEmpty()) {
            String content = M3u8Merger.generateM3u8(extInfList);
            FileUtils.writeStringToFile(m3u8File, content);
        }
    }
}
