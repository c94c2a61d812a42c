/*
 * Implements AdProvider with AdMob by delegating the ad work to AdHelper and sharing two static
 * values with it. appContext feeds interstitial loads. pendingCallback holds the one continuation
 * to run after an interstitial closes. showInterstitial stores that continuation, then either runs
 * it at once when no ad is ready or shows the ad. In the second case AdHelper's full-screen
 * callback later calls runPendingCallback. initialize must run before any interstitial is loaded,
 * and it preloads the first one only after the SDK reports it is ready.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import app.ads.api.AdManager;
import app.ads.api.AdProvider;
import app.util.StringUtils;

/**
 * 广告管理类的实现（AdMob）
 */

public class AdManagerImpl implements AdProvider {

    private static final String TAG = "a";
    protected static Context appContext;
    private static Runnable pendingCallback;

    /**
     * Runs the stored continuation once and then clears it, so a later dismiss or failure event
     * does not run it again.
     */
    public static void runPendingCallback() {
        if(pendingCallback != null){
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    @Override
    public void showInterstitial(Activity activity, Runnable callback) {
        // The callback is stored before the ad is taken so AdHelper's full-screen callback can
        // find it. Only one is kept, and a newer call replaces an older one.
        pendingCallback = callback;
        InterstitialAd interstitialAd = AdHelper.takeInterstitialAd();
        if (interstitialAd == null) {
            callback.run();
        } else {
            interstitialAd.show(activity);
        }
    }

    @Override
    public void showBanner(Context context, ViewGroup adContainer, int position) {
        // Position 2 selects MEDIUM_RECTANGLE. Position 1 and any other value keep SMART_BANNER.
        AdSize adSize = AdSize.SMART_BANNER;
        if (position == 1) {

        } else if (position == 2) {
            adSize = AdSize.MEDIUM_RECTANGLE;
        }


        View adView = AdHelper.createBannerView(context, adSize);
        int visibility = View.VISIBLE;
        // A null view means no banner unit id is set. The container is then set to GONE so it
        // takes no space. Otherwise the view is added at wrap-content size and the container is
        // made visible.
        if (adView == null) {
            visibility = View.GONE;
        } else {
            adContainer.addView(adView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        adContainer.setVisibility(visibility);
    }


    @Override
    public void initialize(Context context) {
        // Stored before the empty-id check, so appContext is set even when ads are turned off.
        appContext = context;
        // With both unit ids empty the SDK is never initialized and nothing is preloaded.
        if (StringUtils.isEmpty(AdManager.bannerUnitId) && StringUtils.isEmpty(AdManager.interstitialUnitId)) {

            return;
        }

        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d(TAG, "AdContext初始化AdMob完成" + com.alibaba.fastjson.JSON.toJSON(initializationStatus.getAdapterStatusMap()));
                // The first interstitial preload waits for SDK initialization to complete.
                if (!StringUtils.isEmpty(AdManager.interstitialUnitId)) {
                    AdHelper.loadInterstitialAd();
                }
            }
        });

    }

}
