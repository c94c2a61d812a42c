// Stand-in for Google Mobile Ads (play-services-ads, not served): the answer to a load that filled no ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
