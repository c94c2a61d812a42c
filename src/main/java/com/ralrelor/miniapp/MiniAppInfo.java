package com.ralrelor.miniapp;

/**
 * A bookmark opened as a mini app: its own data directory id and display flags
 * (filled by Bookmark.getMiniAppInfo).
 */
public class MiniAppInfo {

    /**
     * The bookmark row this opens; id is a separate string.
     */
    public long bookmarkId;
    public String id;
    public String title;
    public boolean fullscreen;
    public boolean landscape;
    public boolean showFloatButton;
}
