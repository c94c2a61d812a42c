/*
 * Parses an HLS m3u8 playlist, fetched by url or given as text, into entries that are either
 * variant streams of a master list or media segments. load walks the lines once: tag lines fill
 * the playlist fields or a pending attribute map, and each plain line becomes a FileInfo that
 * takes that map and resolves its url against the base url. The first EXT-X-KEY fixes the
 * encryption, and segments under a differing key are dropped. getHighestResolution and isLive read
 * this state afterwards.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.valretro.common.util.HttpUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.util.StringUtils;

/** 远程m3u8文件 */
public final class M3U8Info implements Serializable {

    static private final String tag = M3U8Info.class.getSimpleName();

    public long EXT_X_TARGETDURATION = 0;
    public String EXT_X_MEDIA_SEQUENCE;
    public boolean EXT_X_ENDLIST = false;
    public boolean isMaster = false;
    public boolean isEncrypted = false;

    public String encryptedMETHOD;
    public String encryptedURI;
    public String encryptedIV;

    public List<FileInfo> fileInfos = new LinkedList<>();

    /**
     * @return 返回最高分辨率的链接信息。对于普通文件则直接返回fileInfos[0]
     */
    @JSONField(serialize = false)
    public FileInfo getHighestResolution () {
        // Keeps the first entry with the largest RESOLUTION width, skipping entries without a WxH
        // value, and returns entry 0 when none has one. Example: 640x360, 1280x720, 1280x720 picks
        // the second entry, since an equal width is skipped. A non-numeric width throws, and the
        // catch returns the last entry.
        try {
            FileInfo maxInfo = fileInfos.get(0);
            int maxWidth = 0;
            for (FileInfo fileInfo : fileInfos) {
                String resolution = fileInfo.getResolution();
                if (StringUtils.isEmpty(resolution)) continue;
                String[] strSplit = resolution.split("x");
                if (strSplit.length !=  2) continue;
                int width = Integer.parseInt(strSplit[0]);
                if (maxWidth > 0 && width <= maxWidth) continue;
                maxWidth = width;
                maxInfo = fileInfo;
            }
            Log.d(tag, "自动选择最高分辨率:" + maxInfo.url + ", 宽度为" + maxWidth + "P");
            return maxInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return fileInfos.get(fileInfos.size() - 1);
        }
    }

    /** @return 是否为直播流（未结束且媒体序号非0） */
    @JSONField(serialize = false)
    public boolean isLive () {
        // Example: no #EXT-X-ENDLIST and sequence "5" gives true; sequence "0", a missing sequence
        // or an end tag gives false.
        return ! EXT_X_ENDLIST && ! StringUtils.isEmpty(EXT_X_MEDIA_SEQUENCE)
            && ! EXT_X_MEDIA_SEQUENCE.equals("0");
    }


    @JSONField(serialize = false)
    public void load (String remoteUrl) throws IOException {
        // 下载远程m3u8内容
        HttpUtil.Response r = HttpUtil.get(remoteUrl, null);
        Log.d("aa", r.body);
        // Relative entries resolve against r.url from the response rather than against remoteUrl.
        load(r.url, r.body);
    }

    @JSONField(serialize = false)
    public void load (String baseUrl, String content) {

        Log.d(tag, "加载m3u8内容:" + content);
        // Holds attributes from tag lines since the last plain line; the next plain line takes
        // this map, and a new one is started.
        Map<String, String> attrInfo = new HashMap<>();

        // The limit keeps trailing empty strings, which the empty check skips; trim also removes
        // the carriage return from CRLF lines.
        String[] lines = content.split("\n", Integer.MAX_VALUE);

        // Set while the current key differs from the first key, so plain lines are skipped until a
        // matching key line clears it.
        boolean skipMedia = false;

        for (String line : lines) {
            line = line.trim();
            // 空行跳过
            if (StringUtils.isEmpty(line)) continue;

            if (line.startsWith("#")) {
                if (line.toUpperCase().startsWith("#EXT-X-TARGETDURATION")) {
                    // Takes the value after the first colon, e.g. "#EXT-X-TARGETDURATION:10" gives
                    // 10; a non-numeric value throws NumberFormatException out of load.
                    EXT_X_TARGETDURATION = Long.parseLong(line.split(":")[1]);
                }
                if (line.toUpperCase().startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    EXT_X_MEDIA_SEQUENCE = line.split(":")[1].trim();
                }
                if (line.toUpperCase().startsWith("#EXTINF")) {
                    // Keeps only the duration before the comma: "#EXTINF:9.009,Intro" stores
                    // "9.009".
                    attrInfo.put("Duration", line.split(":")[1].split(",")[0]);
                }
                if (line.toUpperCase().startsWith("#EXT-X-ENDLIST")) {
                    EXT_X_ENDLIST = true;
                }
                if (line.toUpperCase().startsWith("#EXT-X-BYTERANGE")) {
                    // 读取BYTERANGE
                    attrInfo.put("ByteRange", line.split(":")[1]);
                }
                if (line.toUpperCase().startsWith("#EXT-X-STREAM-INF")) {
                    isMaster = true;
                    line = line.replace("#EXT-X-STREAM-INF:", "");
                    line = line.trim();
                    // 提取出属性值: split only on commas outside quotes, as in CODECS="avc1.4d401f,mp4a.40.2"
                    String[] attrInfoArray = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                    // Each name=value pair is stored with an upper-cased name and its quotes
                    // removed, e.g. RESOLUTION=1280x720 and CODECS=avc1.4d401f,mp4a.40.2, which
                    // getResolution reads.
                    for (String attr : attrInfoArray) {
                        int p = attr.indexOf("=");
                        if (p < 0) continue;
                        String name = attr.substring(0, p).trim().toUpperCase();
                        // 删除引号
                        String value = attr.substring(p + 1).replace("\"", "").trim();
                        attrInfo.put(name, value);
                    }
                }
                if (line.toUpperCase().startsWith("#EXT-X-KEY")) {
                    line = line.replace("#EXT-X-KEY:", "");
                    // 删除引号
                    line = line.replace("\"", "");
                    line = line.trim();
                    String method = null;
                    String uri = null;
                    String iv = null;
                    for (String attr : line.split(",")) {
                        int p = attr.indexOf("=");
                        if (p < 0) continue;
                        String name = attr.substring(0, p).trim().toUpperCase();
                        String value = attr.substring(p + 1).trim();
                        switch (name) {
                            case "METHOD" : method= value; break;
                            case "URI" : uri = StringUtils.resolveUrl(baseUrl, value); break;
                            case "IV" : iv= value; break;
                        }
                    }
                    // The first key line, with its URI resolved against baseUrl, sets the
                    // playlist's encryption; METHOD none or NONE leaves it unset, so the next key
                    // line counts as the first again.
                    if (StringUtils.isEmpty(encryptedMETHOD)) {
                        encryptedMETHOD = method;
                        encryptedURI = uri;
                        encryptedIV = iv;
                        isEncrypted = true;
                        if ("none".equals(method) || "NONE".equals(method)) {
                            encryptedMETHOD = null;
                            encryptedURI = null;
                            encryptedIV = null;
                            isEncrypted = false;
                        }
                    } else {
                        // 密钥与首个密钥不一致时，跳过其后的分片
                        skipMedia = ! (StringUtils.equalsNullable(encryptedMETHOD, method)
                                && StringUtils.equalsNullable(encryptedURI, uri) && StringUtils.equalsNullable(encryptedIV, iv));
                    }
                }
                continue;
            }
            if (skipMedia) continue;
            // 正常地址
            FileInfo info = new FileInfo();
            // The entry owns this map; a fresh map is made at the end of the loop body, so tags
            // after this entry do not leak into it.
            info.attributes = attrInfo;
            String byteRange = attrInfo.get("ByteRange");
            // Example: a previous range "1000@0" and a current "500" store "500@1000"; the put
            // edits the map the entry already holds.
            if (byteRange != null && !byteRange.contains("@") && !fileInfos.isEmpty()) {
                // A range without an offset starts right after the previous entry's range
                FileInfo previous = fileInfos.get(fileInfos.size() - 1);
                attrInfo.put("ByteRange", byteRange.trim() + "@" + (previous.getByteRangeOffset() + previous.getByteRangeLength()));
            }
            info.url = StringUtils.resolveUrl(baseUrl, line);
            fileInfos.add(info);

            attrInfo = new HashMap<>();
        }

        Log.d(tag, JSON.toJSONString(this, true));
    }


    /**
     * One playlist entry: an absolute url plus raw tag values keyed Duration, ByteRange or
     * upper-cased stream attributes, which the getters parse each time they are called.
     */
    public static class FileInfo implements Serializable {

        public String url;
        public Map<String, String> attributes;

        public FileInfo () {
            this.attributes = new HashMap<>();
        }

        /**
         * Length is the part before '@': "500@1000" gives 500; an entry with no range gives 0.
         */
        public long getByteRangeLength () {
            String byteRange = this.attributes.get("ByteRange");
            if (StringUtils.isEmpty(byteRange)) return 0l;
            return Long.parseLong(byteRange.split("@")[0]);
        }

        public long getByteRangeOffset () {
            String byteRange = this.attributes.get("ByteRange");
            if (StringUtils.isEmpty(byteRange)) return 0l;
            String[] strSplit = byteRange.split("@");
            // With no '@' the offset is 0: load gives every later range without one the end of
            // the previous range as its offset, so only a first range lacks it.
            if (strSplit.length < 2) return 0;
            return Long.parseLong(strSplit[1]);
        }

        public double getDuration () {
            String value = this.attributes.get("Duration");
            if (StringUtils.isEmpty(value)) return 0d;
            return Double.parseDouble(value);
        }

        /**
         * The same url with different ranges gets different names, e.g. "seg.ts@1000-500" and
         * "seg.ts@0-1000", each hashed by StringUtils.md5 and given a .ts suffix.
         */
        public String getFileName () {
            String name = url + "@" + this.getByteRangeOffset() + "-" + this.getByteRangeLength();
            return StringUtils.md5(name) + ".ts";
        }

        /**
         * Reads the RESOLUTION attribute of a master-list variant, e.g. "1280x720"; null for media
         * segments.
         */
        public String getResolution () {
            return this.attributes.get("RESOLUTION");
        }

    }

}
