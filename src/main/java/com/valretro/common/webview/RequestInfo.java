/*
 * Serializable record of one captured request: URL, page URL, headers, redirect flag.
 */
package com.valretro.common.webview;

import java.io.Serializable;
import java.util.Map;

public final class RequestInfo implements Serializable {
    public String url;
    public String pageUrl;
    public Map<String, String> headers;
    public boolean isRedirect;
}
