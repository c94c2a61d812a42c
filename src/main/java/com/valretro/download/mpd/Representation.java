/*
 * Parses one Representation. It reads the attributes, inherits frameRate, width and height from
 * the adaptation set when absent, and resolves its BaseURL. It then attaches one segment
 * description, checking SegmentBase, SegmentList and SegmentTemplate in that order, and falls back
 * to the parent's SegmentTemplate. With none found, parse returns null and AdaptationSet drops the
 * representation. getSummaryInfo builds a short label from the fields.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import app.util.StringUtils;

import org.dom4j.Element;

import mpd.MpdMerger;

public class Representation implements Serializable {
    public String id;
    public String bandwidth;
    public String codecs;
    public String scanType;
    public String audioSamplingRate;
    public String width;
    public String height;
    public String frameRate;
    public String mimeType;

    /**
     * Parent set, excluded from JSON. SegmentTemplate.parse reads it to reach the period, and
     * Mpd.getRepresentation restores it after a reload.
     */
    @JSONField(serialize = false)
    public AdaptationSet adaptationSet;

    public SegmentBase segmentBase;
    public SegmentList segmentList;
    public SegmentTemplate segmentTemplate;

    public static Representation parse(AdaptationSet adaptationSet, String baseUrl, Element element) {
        Representation obj = new Representation();
        obj.adaptationSet = adaptationSet;

        MpdMerger.loadFromXml(obj, element);

        // Done before segment parsing. The inherited width and height also feed the height sort
        // and contentType inference in AdaptationSet.parse.
        if (StringUtils.isEmpty(obj.frameRate)) {
            obj.frameRate = adaptationSet.frameRate;
        }
        if (StringUtils.isEmpty(obj.width)) {
            obj.width = adaptationSet.width;
        }
        if (StringUtils.isEmpty(obj.height)) {
            obj.height = adaptationSet.height;
        }

        Element xmlBaseURL = element.element("BaseURL");
        if (xmlBaseURL != null) {
            baseUrl = StringUtils.resolveUrl(baseUrl, xmlBaseURL.getText());  // 根据 BaseURL 重置，对子元素都有效
        }

        Element segmentBaseElem = element.element("SegmentBase");
        if (segmentBaseElem != null) {
            obj.segmentBase = SegmentBase.parse(baseUrl, segmentBaseElem);
            return obj;
        }

        Element segmentListElem = element.element("SegmentList");
        if (segmentListElem != null) {
            obj.segmentList = SegmentList.parse(baseUrl, segmentListElem);
            return obj;
        }

        Element segmentTemplateElem = element.element("SegmentTemplate");
        if (segmentTemplateElem != null) {
            obj.segmentTemplate = SegmentTemplate.parse(obj, baseUrl, segmentTemplateElem);
            return obj;
        }

        // Falls back to the parent element's SegmentTemplate, parsed with this representation's
        // baseUrl, id and bandwidth. One template shared by a set thus gives each representation
        // its own URLs.
        Element p = (Element)element.getParent();
        segmentTemplateElem = p.element("SegmentTemplate");
        if (segmentTemplateElem != null) {
           obj.segmentTemplate = SegmentTemplate.parse(obj, baseUrl, segmentTemplateElem);
           return obj;
        }

        return null;
    }

    public String getSummaryInfo() {
        StringBuilder sb = new StringBuilder();
        // Only width decides whether the size part is added. Example: width 1280, height 720 and
        // bandwidth 3000000 give "1280x720 3000000 " with a trailing space; no fields at all give
        // "unknown".
        if (!StringUtils.isEmpty(width)) {
            sb.append(width + "x" + height + " ");
        }
        if (!StringUtils.isEmpty(bandwidth)) {
            sb.append(bandwidth + " ");
        }
        if (!StringUtils.isEmpty(codecs)) {
            sb.append(codecs + " ");
        }
        if (!StringUtils.isEmpty(audioSamplingRate)) {
            sb.append(audioSamplingRate + " ");
        }
        return sb.length() == 0 ? "unknown" : sb.toString();
    }
}
