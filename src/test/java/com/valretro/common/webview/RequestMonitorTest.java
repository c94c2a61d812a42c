/*
 * Feeds requests through RequestMonitor and checks how categorize sorts them, in order of
 * evidence: the Accept header, then the URL extension, then Content-Type, then Range, plus
 * redirects and requests recorded without a page. The test also checks that getRequests keeps
 * every record in recording order and that clear empties it.
 */
package com.valretro.common.webview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestMonitorTest {
    private static final String PAGE = "https://site.test/index.html";

    /**
     * Joins the URLs of a category into one space-separated string, so that each assertion checks
     * both membership and order.
     */
    private static String urls(List<RequestInfo> list) {
        StringBuilder sb = new StringBuilder();
        for (RequestInfo info : list) {
            sb.append(sb.length() == 0 ? "" : " ").append(info.url.substring("https://site.test/".length()));
        }
        return sb.toString();
    }

    @Test
    public void acceptThenExtensionThenContentTypeThenRangeDecide() {
        RequestMonitor monitor = new RequestMonitor();
        FakeRequest redirect = new FakeRequest("https://site.test/go");
        redirect.redirect = true;
        // There are nineteen requests, one for each decision path. The data: URL matches none of
        // the asserted categories but still counts toward the total of 20 below.
        FakeRequest[] requests = {
                new FakeRequest("https://site.test/page", "Accept", "text/html,*/*"),
                new FakeRequest("https://site.test/style", "Accept", "text/css"),
                new FakeRequest("https://site.test/pic", "Accept", "image/webp"),
                new FakeRequest("https://site.test/live", "Accept", "application/x-mpegurl"),
                new FakeRequest("https://site.test/song", "Accept", "audio/*"),
                // Accept "*/*" says nothing, so the extension decides
                new FakeRequest("https://site.test/a.css?v=1", "Accept", "*/*"),
                new FakeRequest("https://site.test/app.js"),
                new FakeRequest("https://site.test/about.php"),
                new FakeRequest("https://site.test/f.woff2"),
                new FakeRequest("https://site.test/f.otf"),
                new FakeRequest("https://site.test/logo.png"),
                new FakeRequest("https://site.test/v.m3u8"),
                new FakeRequest("https://site.test/m.mp3"),
                new FakeRequest("https://site.test/stream", "Content-Type", "video/mp4"),
                new FakeRequest("https://site.test/sound", "Content-Type", "audio/aac"),
                new FakeRequest("https://site.test/chunk", "Range", "bytes=0-"),
                redirect,
                new FakeRequest("https://site.test/api/list"),
                new FakeRequest("data:text/plain,x"),
        };
        for (FakeRequest request : requests) {
            monitor.recordPageRequest(PAGE, request);
        }
        // This request is recorded without a page URL, unlike the loop above, and that alone
        // separates the Block case from the rest.
        monitor.recordRequest(new FakeRequest("https://site.test/ad.js"));

        Map<String, List<RequestInfo>> map = monitor.categorize();
        // The expected strings also fix order within a category, which follows recording order:
        // "page", decided by Accept, comes before "about.php", decided by extension.
        assertEquals("page about.php", urls(map.get("Doc")));
        assertEquals("style a.css?v=1", urls(map.get("CSS")));
        assertEquals("pic logo.png", urls(map.get("Image")));
        // Video collects four routes: an Accept type (live), the .m3u8 extension, a Content-Type
        // header (stream), and a Range header with no other hint (chunk).
        assertEquals("live v.m3u8 stream chunk", urls(map.get("Video")));
        assertEquals("song m.mp3 sound", urls(map.get("Audio")));
        assertEquals("app.js", urls(map.get("JS")));
        assertEquals("f.woff2 f.otf", urls(map.get("Font")));
        assertEquals("go", urls(map.get("Redirect")));
        assertEquals("api/list", urls(map.get("XHR")));
        // ad.js lands in Block, not JS, even though its .js extension matches app.js.
        assertEquals("ad.js", urls(map.get("Block")));
        // every recorded request is listed, page requests first
        assertEquals(20, monitor.getRequests().size());
        // Index 19 is the last of 20 entries, so the request from recordRequest follows all 19
        // page requests.
        assertEquals("https://site.test/ad.js", monitor.getRequests().get(19).url);

        monitor.clear();
        assertEquals(0, monitor.getRequests().size());
    }
}
