package com.valretro.thindownload;

/**
 * A finished download: where it came from and where it was saved.
 */
public class DownloadRequest {
    public final String url;
    public final String filePath;

    /**
     * Neither value is checked; either may be null if the caller passes null.
     */
    public DownloadRequest(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }
}
