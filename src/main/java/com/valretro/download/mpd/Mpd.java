/*
 * Parses an MPD manifest into a tree of Period, AdaptationSet and Representation objects, and
 * caches that tree as JSON keyed by an MD5 of its URL. It answers queries over the tree: the
 * segment URL list for a representation, the refresh interval, encryption and live status. Each
 * parse step resolves BaseURL elements on the way down and passes the resulting URL to the level
 * below. Back-references up the tree are excluded from JSON; getRepresentation restores
 * Representation.adaptationSet on each match.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson.annotation.JSONField;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import app.util.StringUtils;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import mpd.MpdMerger;

public class Mpd implements Serializable {

    public static final String Type_Static = "static";  // 点播
    public static final String Type_Dynamic = "dynamic";  // 直播

    public String type;  // 点播：static；直播：dynamic
    public String minimumUpdatePeriod;
    public String mediaPresentationDuration;  // 持续时长，ISO_8601，如：PT49M38S
    public String profiles;

    public Period period;
    public String mpdUrl;  // 下载该 MPD 的网址

    public static Mpd parse(String mpdUrl, String content) throws UnsupportedEncodingException, DocumentException {
        InputStream inputStream = new ByteArrayInputStream(content.getBytes("utf-8"));
        SAXReader saxReader = new SAXReader();
        // 禁止加载外部实体
        try {
            // Turns off external entity and external DTD loading. If the reader rejects a feature,
            // the error is printed and parsing continues.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        Document document = saxReader.read(inputStream);
        Element root = document.getRootElement();

        Mpd obj = new Mpd();

        MpdMerger.loadFromXml(obj, root);

        // Stored before the BaseURL rebase below, so the JSON cache key stays the URL the manifest
        // was fetched from.
        obj.mpdUrl = mpdUrl;

        Element xmlBaseURL = root.element("BaseURL");
        if (xmlBaseURL != null) {
            mpdUrl = StringUtils.resolveUrl(mpdUrl, xmlBaseURL.getText());  // 根据 BaseURL 重置，对子元素都有效
        }

        // With no Period element, period stays null.
        for (Element e : root.elements("Period")) {
            obj.period = Period.parse(obj, mpdUrl, e);
            break;  // 只解析第一个 Period
        }

        return obj;
    }

    public static Mpd readMpdFromFile(String mpdPath, String mpdUrl) throws IOException {
        // mpdPath is joined to the hash without a separator, so it must already end with one.
        // Returns null when no cache file exists for this URL.
        File jsonFile = new File(mpdPath + StringUtils.md5(mpdUrl) + ".json");
        if (!jsonFile.exists()) {
            return null;
        }
        String content = FileUtils.readFileToString(jsonFile, "utf-8");
        return JSON.parseObject(content, Mpd.class);
    }

    public static void writeMpdToFile(String mpdPath, Mpd mpd) throws IOException {
        // Uses the same file-name rule as readMpdFromFile, so a tree written here is found again
        // by the same mpdUrl.
        File jsonFile = new File(mpdPath + StringUtils.md5(mpd.mpdUrl) + ".json");
        String json = JSON.toJSONString(mpd);
        FileUtils.writeStringToFile(jsonFile, json, "utf-8");
    }

    @JSONField(serialize = false)
    public List<MediaInfo> getMediaList(String representationId, String contentType) {
        // Returns an empty list for an empty id, or when no representation matches both the id and
        // the contentType. In the result, initialization comes first, then media segments in
        // document order. Representation.parse sets only one of the three segment forms, so a
        // parsed representation fills just one block below.
        if (StringUtils.isEmpty(representationId)) {
            return new LinkedList<>();
        }
        Representation representation = getRepresentation(representationId, contentType);
        if (representation == null) {
            return new LinkedList<>();
        }

        List<MediaInfo> mediaList = new LinkedList<>();

        SegmentBase segmentBase = representation.segmentBase;
        if (segmentBase != null) {
            // A SegmentBase yields a single entry whose media URL is the whole file.
            MediaInfo info = MediaInfo.parseMedia(segmentBase.media, contentType);
            mediaList.add(info);
        }

        SegmentList segmentList = representation.segmentList;
        if (segmentList != null) {
            Initialization initialization = segmentList.initialization;
            if (initialization != null) {
                MediaInfo info = MediaInfo.parseInitialization(initialization.sourceURL, contentType);
                mediaList.add(info);
            }
            for (SegmentURL segmentURL : representation.segmentList.segmentURLList) {
                MediaInfo info = MediaInfo.parseMedia(segmentURL.media, contentType);
                mediaList.add(info);
            }
        }

        SegmentTemplate segmentTemplate = representation.segmentTemplate;
        if (segmentTemplate != null) {
            if (!StringUtils.isEmpty(segmentTemplate.initialization)) {
                MediaInfo info = MediaInfo.parseInitialization(representation.segmentTemplate.initialization, contentType);
                mediaList.add(info);
            }
            for (String url : representation.segmentTemplate.segmentUrlList) {
                MediaInfo info = MediaInfo.parseMedia(url, contentType);
                mediaList.add(info);
            }
        }

        return mediaList;
    }

    @JSONField(serialize = false)
    public int getMinimumUpdatePeriodSecond() {
        if (StringUtils.isEmpty(minimumUpdatePeriod)) {
            return 3;  // 默认 3 秒
        }
        return MpdMerger.parseDuration(minimumUpdatePeriod);
    }

    @JSONField(serialize = false)
    public Representation getRepresentation(String representationId, String contentType) {
        // Scans every set of the single parsed period; the first representation whose id and whose
        // set's contentType both match wins. Its adaptationSet link is set again because that link
        // is not kept in JSON.
        for (AdaptationSet adaptationSet : period.adaptationSetList) {
            for (Representation r : adaptationSet.representationList) {
                if (r.id.equals(representationId) && adaptationSet.contentType.equals(contentType)) {
                    // r 和 contentType 必须是同一个 AdaptationSet 的子元素
                    r.adaptationSet = adaptationSet;
                    return r;
                }
            }
        }
        return null;
    }

    @JSONField(serialize = false)
    public boolean isEncrypted() {
        // True as soon as any kept adaptation set carries at least one ContentProtection entry.
        for (AdaptationSet adaptationSet : period.adaptationSetList) {
            if (!adaptationSet.contentProtectionList.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @JSONField(serialize = false)
    public boolean isLive() {
        // Constant comes first, so a missing type gives false rather than an exception.
        return Type_Dynamic.equals(type);
    }
}
