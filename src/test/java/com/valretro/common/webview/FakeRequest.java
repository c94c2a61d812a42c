/*
 * Implements WebResourceRequest over a URL string and a mutable header map. Every request reports
 * GET and never the main frame, while the redirect and gesture flags come from fields that tests
 * set directly.
 */
package com.valretro.common.webview;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/** A request as the platform hands it to a WebViewClient. */
class FakeRequest implements WebResourceRequest {
    final String url;
    final Map<String, String> headers = new HashMap<>();
    boolean redirect;
    boolean gesture;

    FakeRequest(String url, String... headerPairs) {
        this.url = url;
        // Names and values alternate in headerPairs, and an odd trailing name is dropped:
        // ("Accept", "text/css", "Range") stores only Accept.
        for (int i = 0; i + 1 < headerPairs.length; i += 2) {
            headers.put(headerPairs[i], headerPairs[i + 1]);
        }
    }

    @Override public Uri getUrl() { return Uri.parse(url); }
    @Override public boolean isForMainFrame() { return false; }
    @Override public boolean isRedirect() { return redirect; }
    @Override public boolean hasGesture() { return gesture; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
