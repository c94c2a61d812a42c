/*
 * Holds the request details for one download and, when built, derives a Referer header from the
 * page address.
 */
package com.valretro.download.api;

import android.net.Uri;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import app.util.StringUtils;

public final class DownloadInfo implements Serializable {
    public String url;
    public String fileName;
    public String mimeType;
    public String extral;
    public boolean parallel;//并行下载
    public long fileLength;

    //解析一下域名
    public Map<String,String> headers = new HashMap<>();


    public DownloadInfo(String referrer, String link){
        //如果referrer为空的话,referrer设置为target
        this.url = link;
        referrer =  StringUtils.isEmpty(referrer) ? link: referrer;
        try {
            Uri u = Uri.parse(referrer);
            String port = "";
            if(u.getPort() > 0){
                port = ":" + u.getPort();
            }

            referrer = u.getScheme() + "://" + u.getHost() + port + "/";
            headers.put("Referer", referrer);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
