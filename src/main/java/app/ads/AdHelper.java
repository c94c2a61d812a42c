/*
 * Builds AdMob banner views and keeps at most one preloaded interstitial ad in a static field that
 * AdManagerImpl draws from. Ad unit ids are read from AdManager's static fields, and an empty id
 * turns the matching ad type off. takeInterstitialAd hands out the stored ad and starts loading
 * the next one. Each loaded ad gets a full-screen callback that calls
 * AdManagerImpl.runPendingCallback when the ad is dismissed or fails to show. Loading uses
 * AdManagerImpl.appContext, so AdManagerImpl.initialize must have stored a context first.
 */
package app.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.ads.api.AdManager;
import app.util.StringUtils;

/**
 * Admob 广告具体执行者
 */
public class AdHelper {
    private static final String TAG = "b";

    /**
     * Set only in onAdLoaded and cleared on take or on a failed load, so a non-null value is
     * always a loaded ad that has not yet been handed out.
     */
    private  static InterstitialAd interstitialAd;

    /**
     * Returns null when no banner unit id is set, and showBanner then hides the container. The
     * view starts loading before it is returned, so the listener only logs.
     */
    protected static View createBannerView(Context context, AdSize adSize) {
        String adUnitId = AdManager.bannerUnitId;
        if (StringUtils.isEmpty(adUnitId)) {
            return null;
        }
        com.google.android.gms.ads.AdView admobAdView = new com.google.android.gms.ads.AdView(context);
        admobAdView.setAdUnitId(adUnitId);
        admobAdView.setAdSize(adSize);

        admobAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "AdContext加载Admob横幅广告成功");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d(TAG, "AdContext加载Admob横幅广告失败:" + adError.getCode() + ", " + adError.toString());
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        admobAdView.loadAd(adRequest);
        Log.d(TAG, "AdContext开始加载Admob横幅广告");


        return admobAdView;
    }

    /**
     * Returns null if no ad has finished loading or the last load failed. The field is cleared
     * before the reload starts, so the same ad is never handed out twice.
     */
    protected static InterstitialAd takeInterstitialAd(){
        InterstitialAd result = null;
        if(interstitialAd != null){
            result = interstitialAd;
            interstitialAd = null;
            // 取走已加载的广告后预加载下一个
            loadInterstitialAd();
        }

        return result;
    }

    /**
     * Loading runs asynchronously: the field stays null until onAdLoaded runs, so a
     * takeInterstitialAd call made in the meantime returns null.
     */
    protected static void loadInterstitialAd(){
        String adUnitId = AdManager.interstitialUnitId;
        if(StringUtils.isEmpty(adUnitId)){
            return;
        }

        InterstitialAd.load(AdManagerImpl.appContext, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // Dismissal and show failure both release the pending callback, so the caller's
                // continuation runs whichever way the ad ends.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(TAG, "AdContext Admob插页广告成功展示");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d(TAG, "AdContext Admob插页广告关闭");
                        AdManagerImpl.runPendingCallback();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d(TAG, "AdContext Admob插页广告展示失败: " + adError.getMessage());
                        AdManagerImpl.runPendingCallback();
                    }
                });
                interstitialAd = ad;
                Log.d(TAG, "AdContext加载Admob插屏广告成功");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Nothing in this callback starts another load. The next load starts only from
                // takeInterstitialAd, which needs a stored ad, or from initialize.
                interstitialAd = null;

                Log.d(TAG, "AdContext加载Admob插屏广告失败:" + loadAdError.getMessage());

            }
        });

        Log.d(TAG, "AdContext开始加载Admob插屏广告");
    }
}
