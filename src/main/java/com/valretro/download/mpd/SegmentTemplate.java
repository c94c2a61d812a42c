/*
 * Expands a SegmentTemplate into concrete URLs at parse time. It substitutes $RepresentationID$
 * and $Bandwidth$ and resolves against the base URL. Then it either walks a SegmentTimeline,
 * filling $Number$ and $Time$ per segment, or derives the segment count from the period length and
 * a fixed duration. The results are the initialization URL and the ordered segmentUrlList that
 * Mpd.getMediaList returns.
 */
package com.valretro.download.mpd;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.StringUtils;

import org.dom4j.Element;

public class SegmentTemplate implements Serializable {
    public String initialization;
    public List<String> segmentUrlList = new LinkedList<>();

    /**
     * Replaces a plain $Number$ with the decimal number, or a formatted $Number%..d$ with the
     * number left-padded. A URL with neither is returned unchanged.
     */
    static private String fillNumber(String url, int number) {
        String numberStr = null;
        String replaceTxt = null;
        if (url.contains("$Number$")) {
            numberStr = number + "";
            replaceTxt = "$Number$";
        } else if (url.contains("$Number%")) {
            // 如:  $Number%06d$ -->
            //   Pattern: \$Number(.*?)\$
            //   Group 0: $Number%06d$
            //   Group 1: %06d
            Pattern p = Pattern.compile("\\$Number(.*?)\\$");
            Matcher m = p.matcher(url);
            m.find();
            String numberFormat = m.group(1);
            replaceTxt = "$Number" + numberFormat + "$";
            // The first character left after removing % and d is the pad character, and the rest
            // is the minimum width. Example: %05d leaves 05, so c is 0 and length is 5, and 42
            // becomes 00042.
            String padding = numberFormat.replace("%", "").replace("d", "");
            char c = padding.charAt(0);  // 被替换成该字符
            int length = Integer.parseInt(padding.substring(1));  // 替换后，长度不能少于该值
            numberStr = number + "";
            while (numberStr.length() < length) {
                numberStr = c + numberStr;
            }
        } else {
            // 没有替换符，原样返回
            return url;
        }

        // String.replace swaps every occurrence of the placeholder text, not just the first.
        return url.replace(replaceTxt, numberStr);
    }

    public static SegmentTemplate parse(Representation rep, String baseUrl, Element element) {
        SegmentTemplate obj = new SegmentTemplate();
        String initialization = element.attributeValue("initialization");
        if (!StringUtils.isEmpty(initialization)) {
            if (initialization.contains("$RepresentationID$")) {
                initialization = initialization.replace("$RepresentationID$", rep.id);
            }
            if (initialization.contains("$Bandwidth$")) {
                initialization = initialization.replace("$Bandwidth$", rep.bandwidth);
            }

            initialization = StringUtils.resolveUrl(baseUrl, initialization);
            obj.initialization = initialization;
        }

        String media = element.attributeValue("media");
        if (media.contains("$RepresentationID$")) {
            media = media.replace("$RepresentationID$", rep.id);
        }
        if (media.contains("$Bandwidth$")) {
            media = media.replace("$Bandwidth$", rep.bandwidth);
        }

        media = StringUtils.resolveUrl(baseUrl, media);

        Element segmentTimelineElement = element.element("SegmentTimeline");
        if (segmentTimelineElement != null) {
            // mediaUrl 有两种模板：
            // 1，$Time$
            // 2，$Number$ / $Number%06d$
            // r 代表重复次数，默认 0，一个 S 共 r+1 个分片
            // t 以什么时间开始
            // d 持续多长时间
            int startNumber = Integer.parseInt(element.attributeValue("startNumber", "1"));
            // t0 tracks where the next segment starts. An S with a positive t resets it; otherwise
            // the S continues from where the previous S ended.
            long t0 = 0;  // 默认从 0 开始
            List<Element> timeline = segmentTimelineElement.elements("S");

            for (Element e : timeline) {
                long r = Long.parseLong(e.attributeValue("r", "0"));  // 每个重复的 duration 都相同
                long t = Long.parseLong(e.attributeValue("t", "0"));
                long duration = Long.parseLong(e.attributeValue("d", "0"));

                if (t > 0) {
                    t0 = t;
                }
                if (r < 0) {
                    // r="-1" repeats up to the next S's t, else to the end of the period (none when
                    // the MPD gives no duration)
                    int next = timeline.indexOf(e) + 1;
                    String end = next < timeline.size() ? timeline.get(next).attributeValue("t") : null;
                    Period period = rep.adaptationSet.period;
                    if (end == null && !(StringUtils.isEmpty(period.duration) && StringUtils.isEmpty(period.mpd.mediaPresentationDuration))) {
                        long timescale = Long.parseLong(element.attributeValue("timescale", "1"));
                        long offset = Long.parseLong(element.attributeValue("presentationTimeOffset", "0"));
                        // Period end in timescale units. Example: a 10 s period with timescale
                        // 1000 and offset 0 gives 10000.
                        end = "" + (offset + (long) (period.getDurationSecond() * timescale));
                    }
                    // Ceiling division counts the segments of length d that fit between t0 and
                    // end, minus one to turn a count into a repeat value. Example: t0 0, d 30 and
                    // end 100 give (100 + 29) / 30 = 4 segments, so r is 3 and the times are 0,
                    // 30, 60, 90. When end stays null, r is -1 and this S adds nothing.
                    r = end == null ? -1 : (Long.parseLong(end) - t0 + duration - 1) / duration - 1;
                }
                long time = t0;

                // Emits r + 1 segments, with number and time both advancing per segment.
                for (long i=0; i<=r; i++) {
                    String url = fillNumber(media, startNumber);

                    if (url.contains("$Time$")) {
                        String timeStr = time + "";
                        url = url.replace("$Time$", timeStr);
                    }

                    obj.segmentUrlList.add(url);
                    time += duration;
                    startNumber++;
                }
                // Moves t0 past this S so that a following S without t continues right after it.
                t0 += duration * (r + 1);
            }
        } else {
            String duration = element.attributeValue("duration");
            String timescale = element.attributeValue("timescale", "1");
            // Segment length in seconds: duration divided by timescale, which defaults to 1.
            double segmentDuration = Double.parseDouble(duration) / Double.parseDouble(timescale);
            double mediaPresentationDuration = rep.adaptationSet.period.getDurationSecond();
            // Example: duration 4000 with timescale 1000 gives 4 s; a 10 s period then gives
            // ceil(2.5) = 3 segments, numbered from startNumber.
            int segmentCount = (int) Math.ceil(mediaPresentationDuration / segmentDuration);  // 分片数
            int startNumber = Integer.parseInt(element.attributeValue("startNumber", "1"));
            for (int i=0; i<segmentCount; i++) {
                String url = fillNumber(media, startNumber);
                obj.segmentUrlList.add(url);
                startNumber++;
            }
        }

        return obj;
    }
}
