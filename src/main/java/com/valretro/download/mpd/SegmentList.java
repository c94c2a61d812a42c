/*
 * Parses an explicit segment list: an optional Initialization and each SegmentURL in document
 * order, all resolved against the same base URL. Mpd.getMediaList emits the initialization first,
 * then these segment URLs in the same order.
 */
package com.valretro.download.mpd;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class SegmentList implements Serializable {
    public Initialization initialization;

    public List<SegmentURL> segmentURLList = new LinkedList<>();

    public static SegmentList parse(String baseUrl, Element element) {
        SegmentList obj = new SegmentList();
        Element initializationElem = element.element("Initialization");
        if (initializationElem != null) {
            obj.initialization = Initialization.parse(baseUrl, initializationElem);
        }
        for (Element e1 : element.elements("SegmentURL")) {
            SegmentURL segmentURL = SegmentURL.parse(baseUrl, e1);
            obj.segmentURLList.add(segmentURL);
        }
        return obj;
    }
}
