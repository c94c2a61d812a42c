/*
 * Exposes methods that page JavaScript calls on a CommonWebView, reading its request monitor or
 * acting through its callback, activity and dialogs. Interface calls arrive off the UI thread, so
 * each action that touches views is posted to the UI thread, while getRequestList answers
 * directly. The media path merges the page's own video, image and audio lists with media requests
 * recorded for the current page, drops repeated URLs and hands the result once to the web view's
 * media callback.
 */
package com.valretro.common.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import app.util.DialogHelper;
import app.util.StringUtils;
import app.util.UiUtils;

public final class JsBridge {
    private CommonWebView webView;

    public JsBridge(CommonWebView webView) {
        this.webView = webView;
    }

    /**
     * Keeps the first entry for each "url" in the original order, so earlier sorting decides which
     * duplicate survives; entries without a url share one null key, so only the first of them is
     * kept. Urls a, b, a give a, b.
     */
    private JSONArray dedupeByUrl(JSONArray jsonArray) {
        JSONArray newJsonArray = new JSONArray();
        Set<String> urlSet = new HashSet<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String url = jsonObject.getString("url");
            if (!urlSet.contains(url)) {
                newJsonArray.add(jsonObject);
                urlSet.add(url);
            }
        }
        return newJsonArray;
    }

    /**
     * Answers on the calling thread with a JSON array of recorded requests, page ones first, whose
     * URL contains includedStr; an empty string matches every non-empty URL.
     */
    @JavascriptInterface
    public String getRequestList(String includedStr) {
        List<RequestInfo> ret = new LinkedList<>();
        for (RequestInfo requestInfo : this.webView.getRequestMonitor().getRequests()) {
            if (!StringUtils.isEmpty(requestInfo.url) && requestInfo.url.contains(includedStr)) {
                ret.add(requestInfo);
            }
        }
        return JSON.toJSONString(ret);
    }

    private void goBackOnUi() {
        this.webView.getCallback().onGoBack();
    }

    @JavascriptInterface
    public void back() {
        // The web view's context must be an Activity, because this cast and the UI-thread posting
        // both depend on it.
        Activity activity = (Activity) this.webView.getContext();
        UiUtils.runOnUiThread(activity, this::goBackOnUi);
    }

    /**
     * Any string containing "landscape" in any case, such as "sensorLandscape", locks the activity
     * to sensor landscape; anything else, such as "portrait", releases the lock by requesting an
     * unspecified orientation.
     */
    private static void applyOrientation(String orientationStr, Activity activity) {
        boolean isLandscape = orientationStr.toUpperCase().contains("LANDSCAPE");
        activity.setRequestedOrientation(isLandscape ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @JavascriptInterface
    public void lockOrientation(String orientationStr) {
        Activity activity = (Activity) this.webView.getContext();
        UiUtils.runOnUiThread(activity, () -> {
            applyOrientation(orientationStr, activity);
        });
    }

    /**
     * Closes the loading dialog before anything else, even for empty input. Any later exception is
     * caught and printed, and the media callback then stays registered.
     */
    private void extractMedia(String dom) {
        // 先关闭加载对话框
        Dialog loadingDialog = this.webView.loadingDialog;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            DialogHelper.dismissSafely(this.webView.loadingDialog);
            this.webView.loadingDialog = null;
        }

        try {
            if (StringUtils.isEmpty(dom)) {
                return;
            }

            // a malformed answer or a missing array counts as empty, so the requests seen still reach the callback
            JSONObject json = JSON.isValidObject(dom) ? JSON.parseObject(dom) : new JSONObject();
            // These fallback arrays are mutable, so recorded requests can still be appended below.
            JSONArray videoArray = Optional.ofNullable(json.getJSONArray("videoArray")).orElseGet(JSONArray::new);
            JSONArray imageArray = Optional.ofNullable(json.getJSONArray("imageArray")).orElseGet(JSONArray::new);
            JSONArray audioArray = Optional.ofNullable(json.getJSONArray("audioArray")).orElseGet(JSONArray::new);

            // 按视频质量由高到低排序
            if (!videoArray.isEmpty()) {
                // Quality strings lose every "p" and are parsed as integers, so "1080p" gives 1080
                // and "720P" gives 720, and 1080p sorts first. A missing or unparsable quality
                // sorts after one that parses; two empty ones compare equal.
                videoArray.sort(new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        JSONObject obj1 = (JSONObject) o1;
                        JSONObject obj2 = (JSONObject) o2;
                        String q1 = obj1.getString("quality");
                        String q2 = obj2.getString("quality");
                        if (StringUtils.isEmpty(q1) && StringUtils.isEmpty(q2)) {
                            return 0;
                        }
                        int i1, i2;
                        try {
                            i1 = Integer.parseInt(q1.toLowerCase().replace("p", ""));
                        } catch (Exception e) {
                            return 1;
                        }
                        try {
                            i2 = Integer.parseInt(q2.toLowerCase().replace("p", ""));
                        } catch (Exception e) {
                            return -1;
                        }

                        if (i1 > i2) {
                            return -1;
                        } else if (i1 < i2) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }

            // 仅加上本页的请求
            Map<String, List<RequestInfo>> requestsByType = this.webView.getRequestMonitor().categorize();
            String pageUrl = this.webView.getUrl();
            // categorize always fills the Video and Audio keys, and only with page requests, so
            // each entry's pageUrl is the page it was recorded for.
            for (RequestInfo videoInfo : requestsByType.get("Video")) {
                if (videoInfo.pageUrl.equals(pageUrl)) {
                    // Round-tripping through a JSON string turns the RequestInfo into a JSONObject
                    // that dedupeByUrl can read. Appended after the sort, these entries lose to
                    // the page's own entries when a URL repeats.
                    videoArray.add(JSON.parseObject(JSON.toJSONString(videoInfo)));
                }
            }
            for (RequestInfo audioInfo : requestsByType.get("Audio")) {
                if (audioInfo.pageUrl.equals(pageUrl)) {
                    audioArray.add(JSON.parseObject(JSON.toJSONString(audioInfo)));
                }
            }
            this.dedupeByUrl(videoArray);
            this.dedupeByUrl(audioArray);
            this.dedupeByUrl(imageArray);

            JSONObject extractedMediaInfo = new JSONObject();
            extractedMediaInfo.put("video", this.dedupeByUrl(videoArray));
            extractedMediaInfo.put("img", this.dedupeByUrl(imageArray));
            extractedMediaInfo.put("audio", this.dedupeByUrl(audioArray));

            Consumer<JSONObject> mediaCallback = this.webView.mediaCallback;
            // The callback is cleared after it runs, so each registration receives at most one
            // result; with no callback set, the result is dropped.
            if (mediaCallback != null) {
                mediaCallback.accept(extractedMediaInfo);
                this.webView.mediaCallback = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onMediaExtract(String dom) {
        Activity activity = (Activity) this.webView.getContext();
        UiUtils.runOnUiThread(activity, () -> this.extractMedia(dom));
    }

}
