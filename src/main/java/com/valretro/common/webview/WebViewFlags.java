/*
 * Holds a single switch saying whether a feature is enabled.
 */
package com.valretro.common.webview;

public class WebViewFlags {
    public boolean enabled; // 是否启用此功能

}
