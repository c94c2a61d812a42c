/*
 * Contract for an ad back end: initialize it, place a banner into a container, and show an
 * interstitial followed by a continuation Runnable.
 */
package app.ads.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Ad提供方的接口声明
 */
public interface AdProvider {

    void initialize(Context context);

    void showBanner(Context context, ViewGroup adContainer, int adPosition);

    void showInterstitial(Activity activity, Runnable callback);
}
