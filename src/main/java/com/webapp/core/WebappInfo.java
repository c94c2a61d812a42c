package com.webapp.core;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.HttpUtil;
import com.valretro.thindownload.DownloadRequest;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;

import app.util.FileUtils2;
import app.util.StringUtils;

public class WebappInfo implements Serializable {

    /** 应用名称 */
    public String name;

    /** 应用zip包文件的路径 */
    protected String localAppPath;

    public static WebappInfo fromWebappUrl(Context context, String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String appName = uri.getHost();
        if (!"webapp".equals(scheme)) {
            return null;
        }
        WebappInfo webappInfo = new WebappInfo();
        webappInfo.name = appName;
        webappInfo.localAppPath = new File(context.getFilesDir() + "/webapp/"+ appName + "/webapp.zip").getAbsolutePath();
        return webappInfo;
    }

    public void download(final Context context, final HttpUtil.DownloadListener listener) {
        final File appFile = getAppFile();
        final File appDir = appFile.getParentFile();
        // Wiping the folder keeps files from an earlier package from surviving beside the new
        // unzipped ones.
        if (appDir.exists()) {
            // 先清空原来的目录
            FileUtils2.deleteRecursively(appDir);
        }
        appDir.mkdirs();
        // The configured package URL loses "package.json" and gains name + ".zip", so
        // .../package.json for "news" becomes .../news.zip.
        HttpUtil.download(WebappConfig.getInstance().getPackageUrl().replace("package.json","") + name + ".zip", null, appFile.getAbsolutePath(), new HttpUtil.DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long downloadedSize, long fileSize, int progress) {
                listener.onProgress(downloadedSize, fileSize, progress);
            }

            @Override
            public void onComplete(DownloadRequest downloadRequest) {
                // 解压应用包
                try {
                    FileUtils2.unzip(appFile.getAbsolutePath(), appDir.getAbsolutePath());
                    listener.onComplete(downloadRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An unzip failure is reported through onError with code 503, and onComplete
                    // is not called.
                    listener.onError(503, "unzip error");
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage);
            }
        });
    }

    /** 应用的zip包文件 */
    public File getAppFile() {
        return new File(localAppPath);
    }

    public JSONObject getManifest() {
        try {
            // manifest.json is expected among the unzipped files beside the zip; a missing file or
            // a read or parse failure returns null.
            String manifestPath = getAppFile().getParentFile().getAbsolutePath() + "/manifest.json";
            File f = new File(manifestPath);
            if (f.exists()) {
                // 读取到字符串
                String json = FileUtils.readFileToString(f, "utf-8");
                // 读取到json
                return JSON.parseObject(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
