/*
 * Sets up the application after the base class. It installs the download callback and the ad
 * handler in every process. Only in the main process, and only when a cached "ad" section exists,
 * does it set the AdMob interstitial and banner unit ids and initialise ads.
 */
package com.ralrelor.component;

import com.alibaba.fastjson.JSONObject;

import app.ads.AdManagerImpl;
import app.ads.api.AdManager;
import app.browser.VfatApplication;
import app.download.DownloadManager;
import app.pro.ProVersionStub;
import app.signin.ScriptManager;

public class RalrelorApplicationImpl extends VfatApplication{

    @Override
    public void onCreate(){
        super.onCreate();
        DownloadManager.setCallback(new ProVersionStub());

        AdManager.setHandler(new AdManagerImpl());
        // mainProcess comes from VfatApplication. Other processes get the handlers but never
        // configure or initialise ads.
        if (mainProcess){
            JSONObject adScript = ScriptManager.getJsonObject(this, "ad");
            if (adScript != null){
                JSONObject admob = adScript.getJSONObject("admob");
                AdManager.setInterstitialUnitId(admob.getString("interstitial"));
                AdManager.setBannerUnitId(admob.getString("banner"));
                AdManager.init(this);
            }
        }
    }

}
