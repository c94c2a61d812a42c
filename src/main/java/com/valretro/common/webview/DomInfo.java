package com.valretro.common.webview;

/**
 * The element under the last touch, as window.__webview__.getTouchDom() reports it.
 */
public class DomInfo {
    /**
     * Fields start null and stay null for whatever the report leaves out.
     */
    public String aHref;
    public String imgSrc;
    public String selector;
}
