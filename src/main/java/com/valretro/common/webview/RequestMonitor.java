/*
 * Keeps an in-memory log of web requests in two lists, those tied to a page URL and all others,
 * and sorts the page ones into resource categories on demand. Recording and categorize are
 * synchronized on the monitor, so no request is added while a categorization iterates. Each page
 * request is judged first by its Accept header, then by the extension of its URL path, then by its
 * Content-Type and Range headers, then by whether it was a redirect, with XHR as the default.
 */
package com.valretro.common.webview;

import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.util.StringUtils;
import app.util.UriUtil;

public final class RequestMonitor {
    /**
     * Requests recorded with their page URL and redirect flag; only these are sorted by type.
     */
    private Vector<RequestInfo> pageRequests = new Vector<>();
    /**
     * Requests recorded without page context; categorize files all of them under "Block" without
     * inspecting them.
     */
    private Vector<RequestInfo> otherRequests = new Vector<>();

    /**
     * Adds requestInfo to category on the first extension that url ends with and reports the
     * match, so the caller stops at the first category that fits.
     */
    private boolean matchExtension(String[] extensions, RequestInfo requestInfo, String url, List<RequestInfo> category) {
        for (String extension : extensions) {
            if (url.endsWith(extension)) {
                category.add(requestInfo);
                return true;
            }
        }
        return false;
    }

    public synchronized void recordRequest(WebResourceRequest request) {
        RequestInfo requestInfo = new RequestInfo();

        requestInfo.url = request.getUrl().toString();

        // A null header map becomes an empty one, so categorize can read headers without a null
        // check.
        requestInfo.headers = request.getRequestHeaders();
        if (requestInfo.headers == null) {
            requestInfo.headers = new HashMap<>();
        }

        this.otherRequests.add(requestInfo);
    }

    public synchronized void recordPageRequest(String pageUrl, WebResourceRequest request) {
        RequestInfo requestInfo = new RequestInfo();

        requestInfo.pageUrl = pageUrl;
        requestInfo.url = request.getUrl().toString();
        requestInfo.isRedirect = request.isRedirect();

        requestInfo.headers = request.getRequestHeaders();
        if (requestInfo.headers == null) {
            requestInfo.headers = new HashMap<>();
        }

        this.pageRequests.add(requestInfo);
    }

    public void clear() {
        this.pageRequests.clear();
        this.otherRequests.clear();
    }

    /**
     * Returns a new list holding page requests first, then the others.
     */
    public List<RequestInfo> getRequests() {
        List<RequestInfo> list = new LinkedList<>();
        list.addAll(this.pageRequests);
        list.addAll(this.otherRequests);
        return list;
    }

    /**
     * Suffixes are compared case-sensitively, and the lists are tried in the order documents,
     * fonts, images, video, audio, so the first list holding a suffix wins.
     */
    private static final String[] videoExtensions = new String[]{".m3u8", ".ts", ".mpd", ".mp4", ".webm", ".avi", ".mkv", ".wmv", ".flv", ".rmvb", ".mov"};
    private static final String[] audioExtensions = new String[]{".mp3", ".wma", ".m4a", ".wav", ".flac"};
    private static final String[] imageExtensions = new String[]{".png", ".jpg", ".jpeg", ".gif", ".svg", ".bmp", ".webp", ".tiff", ".ico"};
    private static final String[] fontExtensions = new String[]{".woff", ".woff2", ".ttf", ".eot", ".otf"};
    private static final String[] documentExtensions = new String[]{".html", ".htm", ".shtml", ".stm", ".shtm", ".jsp", ".asp", ".aspx", ".php", ".cgi", ".perl"};

    /**
     * 对请求列表进行分类
     */
    public synchronized Map<String, List<RequestInfo>> categorize() {
        // All ten keys are put even when their lists stay empty, so a caller can look up any of
        // them without a null check.
        Map<String, List<RequestInfo>> map = new HashMap<>();
        List<RequestInfo> xhrs = new LinkedList<>(); // xmlHttpRequest
        List<RequestInfo> jss = new LinkedList<>();  // javaScript
        List<RequestInfo> docs = new LinkedList<>(); // document
        List<RequestInfo> csss = new LinkedList<>(); // styleSheet
        List<RequestInfo> videos = new LinkedList<>();
        List<RequestInfo> audios = new LinkedList<>();
        List<RequestInfo> images = new LinkedList<>();
        List<RequestInfo> fonts = new LinkedList<>();
        List<RequestInfo> redirects = new LinkedList<>();
        List<RequestInfo> others = new LinkedList<>();  // blocked requests or others

        map.put("XHR", xhrs);
        map.put("JS", jss);
        map.put("Doc", docs);
        map.put("CSS", csss);
        map.put("Video", videos);
        map.put("Audio", audios);
        map.put("Image", images);
        map.put("Font", fonts);
        map.put("Redirect", redirects);
        map.put("Block", others);

        List<RequestInfo> pageRequests = this.pageRequests;
        for (RequestInfo requestInfo : pageRequests) {
            // Requests failing StringUtils.isHttpUrl are left out of every category.
            if (StringUtils.isEmpty(requestInfo.url) || !StringUtils.isHttpUrl(requestInfo.url)) {
                continue; // 忽略非网络协议请求
            }

            // Accept wins over the URL, so a request accepting "text/html" is a document even if
            // its path ends in ".mp4". Tests run html, css, image, video or HLS playlist, then
            // audio, so an Accept with both "image/" and "video/" counts as an image.
            String accept = requestInfo.headers.get("Accept");
            if (!StringUtils.isEmpty(accept)) {
                if (accept.contains("text/html")) {
                    docs.add(requestInfo);
                    continue;
                }
                if (accept.contains("text/css")) {
                    csss.add(requestInfo);
                    continue;
                }
                if (accept.contains("image/")) {
                    images.add(requestInfo);
                    continue;
                }
                if (accept.contains("video/") || accept.contains("application/x-mpegurl")) {
                    videos.add(requestInfo);
                    continue;
                }
                if (accept.contains("audio/")) {
                    audios.add(requestInfo);
                    continue;
                }
            }

            // A request with an empty path is dropped here and never reaches the header or
            // redirect checks.
            String path = UriUtil.parseUri(requestInfo.url).getPath();
            if (StringUtils.isEmpty(path)) {
                continue;
            }

            // 根据文件地址判断类型
            if (path.endsWith(".css")) {
                csss.add(requestInfo);
                continue;
            }
            if (path.endsWith(".js")) {
                jss.add(requestInfo);
                continue;
            }
            // A path such as "/v/clip.mp4" passes the document, font and image lists and lands in
            // videos.
            if (matchExtension(documentExtensions, requestInfo, path, docs)) continue;
            if (matchExtension(fontExtensions, requestInfo, path, fonts)) continue;
            if (matchExtension(imageExtensions, requestInfo, path, images)) continue;
            if (matchExtension(videoExtensions, requestInfo, path, videos)) continue;
            if (matchExtension(audioExtensions, requestInfo, path, audios)) continue;

            // Reached only by requests that the Accept header and extension left unplaced; the
            // same video and audio tests are applied to Content-Type.
            String ct = requestInfo.headers.get("Content-Type");
            if (!StringUtils.isEmpty(ct)) {
                if (ct.contains("video/") || ct.contains("application/x-mpegurl")) {
                    videos.add(requestInfo);
                    continue;
                }
                if (ct.contains("audio/")) {
                    audios.add(requestInfo);
                    continue;
                }
            }

            // Any remaining request with a Range header is filed as video, ahead of the redirect
            // check.
            if (requestInfo.headers.containsKey("Range")) {
                videos.add(requestInfo);
                continue;
            }
            if (requestInfo.isRedirect) {
                redirects.add(requestInfo);
                continue;
            }
            xhrs.add(requestInfo);  // 默认加入XHR
        }

        others.addAll(this.otherRequests);

        return map;
    }

}
