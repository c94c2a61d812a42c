/*
 * Static entry point for ads. It holds the banner and interstitial unit ids and the active
 * AdProvider, and forwards calls to that provider. setHandler must be called before init or
 * showInterstitial, because getHandler's result is used without a null check. The unit ids should
 * be set before init, since AdManagerImpl.initialize reads them to decide whether to start the
 * SDK.
 */
package app.ads.api;

import android.app.Activity;
import android.content.Context;

/**
 * Ad管理类，提供统一调用接口
 */
public final class AdManager {

    public static String bannerUnitId;
    public static String interstitialUnitId;

    private static AdProvider handler;

    public static AdProvider getHandler() {
        return handler;
    }

    public static void init(Context context) {
        getHandler().initialize(context);

    }

    public static void setHandler(AdProvider provider) {
        handler = provider;
    }

    public static void setBannerUnitId(String id) {
        bannerUnitId = id;
    }

    public static void setInterstitialUnitId(String id) {
        interstitialUnitId = id;
    }

    /**
     * 插页广告展示
     */
    public static void showInterstitial(Activity activity, Runnable callback) {
        getHandler().showInterstitial(activity, callback);
    }

}
