/*
 * Holds the first Period of a manifest. It resolves the period's BaseURL, parses each
 * AdaptationSet and keeps only those with representations whose contentType is video or audio.
 * getDurationSecond supplies the length that SegmentTemplate uses to count segments.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import app.util.StringUtils;

import org.dom4j.Element;

import mpd.MpdMerger;

public class Period implements Serializable {
    public String duration;  // 持续时间，ISO_8601，如：PT49M38S

    public List<AdaptationSet> adaptationSetList = new LinkedList<>();

    /**
     * Back-reference set in parse and excluded from JSON. getDurationSecond needs it for its
     * fallback.
     */
    @JSONField(serialize = false)
    public Mpd mpd;

    public static Period parse(Mpd mpd, String baseUrl, Element element) {
        Period obj = new Period();
        obj.mpd = mpd;
        obj.duration = element.attributeValue("duration");

        Element xmlBaseURL = element.element("BaseURL");
        if (xmlBaseURL != null) {
            baseUrl = StringUtils.resolveUrl(baseUrl, xmlBaseURL.getText());  // 根据 BaseURL 重置，对子元素都有效
        }

        for (Element e : element.elements("AdaptationSet")) {
            AdaptationSet adaptationSet = AdaptationSet.parse(obj, baseUrl, e);
            // Sets whose representations all failed to parse are dropped before the type filter.
            if (adaptationSet.representationList.isEmpty()) {
                continue;
            }
            if (AdaptationSet.ContentType_Video.equals(adaptationSet.contentType)
                    || AdaptationSet.ContentType_Audio.equals(adaptationSet.contentType)) {
                // 过滤掉其它类型
                obj.adaptationSetList.add(adaptationSet);
            }
        }

        return obj;
    }


    // 持续时长，单位：秒
    @JSONField(serialize = false)
    public double getDurationSecond() {
        String value = duration;
        // The period's own duration wins; otherwise the manifest-wide mediaPresentationDuration is
        // used.
        if (StringUtils.isEmpty(value)) {
            value = mpd.mediaPresentationDuration;
        }
        return MpdMerger.parseDuration(value);
    }
}
