// Stand-in for Google Mobile Ads (play-services-ads, not served): the banner sizes the app asks for (dp; -1 = full width).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Google's SMART_BANNER has height -2 (automatic); this stub fixes it at 50.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
