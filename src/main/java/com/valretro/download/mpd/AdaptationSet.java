/*
 * Builds one DASH AdaptationSet from its XML element. It reads the set's attributes, collects its
 * ContentProtection entries, resolves a child BaseURL and parses each Representation under that
 * URL. It then sorts the representations by height and, when the element gives no contentType,
 * infers video or audio. Period.parse keeps only sets that end up video or audio and have at least
 * one representation.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import app.util.StringUtils;

import org.dom4j.Element;

import mpd.MpdMerger;

public class AdaptationSet implements Serializable {
    public static final String ContentType_Video = "video";
    public static final String ContentType_Audio = "audio";

    public String contentType;
    public String codecs;
    public String audioSamplingRate;
    public String maxWidth;
    public String maxHeight;
    public String par;
    public String sar;
    public String startWithSAP;
    public String width;
    public String height;
    public String frameRate;
    public String mimeType;
    public String lang;  // 语言

    /**
     * Back-reference to the owning Period, excluded from JSON, so it is null after the tree is
     * reloaded from its JSON cache.
     */
    @JSONField(serialize = false)
    public Period period;

    public List<ContentProtection> contentProtectionList = new LinkedList<>();
    public List<Representation> representationList = new LinkedList<>();

    public static AdaptationSet parse(Period period, String baseUrl, Element element) {
        AdaptationSet obj = new AdaptationSet();
        // Set before the Representation loop, because SegmentTemplate.parse reaches the period
        // through rep.adaptationSet.period to count segments.
        obj.period = period;

        // Runs before the Representation loop, which reads this set's width, height and frameRate
        // as fallbacks.
        MpdMerger.loadFromXml(obj, element);

        for (Element e1 : element.elements("ContentProtection")) {
            ContentProtection contentProtection = ContentProtection.parse(e1);
            obj.contentProtectionList.add(contentProtection);
        }

        Element xmlBaseURL = element.element("BaseURL");
        if (xmlBaseURL != null) {
            baseUrl = StringUtils.resolveUrl(baseUrl, xmlBaseURL.getText());  // 根据 BaseURL 重置，对子元素都有效
        }

        for (Element e : element.elements("Representation")) {
            // A representation with no segment description comes back null and is dropped here.
            Representation representation = Representation.parse(obj, baseUrl, e);
            if (representation != null) {
                obj.representationList.add(representation);
            }
        }

        // 视频分辨率从大到小
        obj.representationList.sort((o1, o2) -> {
            // Orders by numeric height, tallest first, so 1080 comes before 720. A pair where
            // either height is missing or not a number compares as equal.
            String height1 = o1.height;
            String height2 = o2.height;
            if (height1 == null || height2 == null) {
                return 0;
            }

            int n1, n2;
            try {
                n1 = Integer.parseInt(height1);
                n2 = Integer.parseInt(height2);
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }

            if (n1 > n2) {
                return -1;
            }
            if (n1 < n2) {
                return 1;
            }
            return 0;
        });

        // First inference step uses the set's own mimeType. If it contains both markers, the audio
        // check runs last and wins.
        if (StringUtils.isEmpty(obj.contentType)) {
            String mimeType = obj.mimeType;
            if (mimeType != null) {
                if (mimeType.contains("video/")) {
                    obj.contentType = ContentType_Video;
                }
                if (mimeType.contains("audio/")) {
                    obj.contentType = ContentType_Audio;
                }
            }
        }

        // Second step runs only if contentType is still unset. The first representation that gives
        // any clue decides, checked in this order: mimeType, then audioSamplingRate, then width
        // and height together. Width and height may have been inherited from this set.
        if (StringUtils.isEmpty(obj.contentType)) {
            for (Representation rep : obj.representationList) {
                String mimeType = rep.mimeType;
                if (mimeType != null) {
                    if (mimeType.contains("video/")) {
                        obj.contentType = ContentType_Video;
                        break;
                    }
                    if (mimeType.contains("audio/")) {
                        obj.contentType = ContentType_Audio;
                        break;
                    }
                }
                if (!StringUtils.isEmpty(rep.audioSamplingRate)) {
                    obj.contentType = ContentType_Audio;
                    break;
                }
                if (!StringUtils.isEmpty(rep.width)  &&  !StringUtils.isEmpty(rep.height)) {
                    obj.contentType = ContentType_Video;
                    break;
                }
            }
        }

        return obj;
    }

}
