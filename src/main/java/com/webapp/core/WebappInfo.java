package com.webapp.core;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.f;
import com.valretro.common.util.g;
import com.valretro.common.util.p;
import com.valretro.common.util.v;
import com.valretro.thindownload.DownloadRequest;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;

public class WebappInfo implements Serializable {

    /** 应用名称 */
    public String name;

    /** 应用zip包文件的路径 */
    protected String localAppPath;

    public static WebappInfo fromWebappUrl(Context context, String url) {
        if (p.c(url)) {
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

    public void download(final Context context, final f.c listener) {
        final File appFile = getAppFile();
        final File appDir = appFile.getParentFile();
        if (appDir.exists()) {
            // 先清空原来的目录
            g.b(appDir);
        }
        appDir.mkdirs();
        f.d(context, AppConfig.getInstance().getPackageUrl().replace("package.json","") + name + ".zip", null, appFile.getAbsolutePath(), true, true, new f.c() {
            @Override
            public void onStart() {

            }

            @Override
            public void a(long fileSize, long downloadedSize, int progress) {
                listener.a(fileSize, downloadedSize, progress);
            }

            @Override
            public void b(DownloadRequest downloadRequest) {
                // 解压应用包
                try {
                    v.a(appFile.getAbsolutePath(), appDir.getAbsolutePath());
                    listener.b(downloadRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.c(503, "unzip error");
                }
            }

            @Override
            public void c(int errorCode, String errorMessage) {
                listener.c(errorCode, errorMessage);
            }
        });
    }

    /** 应用的zip包文件 */
    public File getAppFile() {
        return new File(localAppPath);
    }

    public JSONObject getManifest() {
        try {
            String manifestPath = getAppFile().getParentFile().getAbsolutePath() + "/manifest.json";
            File f = new File(manifestPath);
            if (f.exists()) {
                // 读取到字符串
                String json = FileUtils.readFileToString(f, "utf-8");
                // 读取到json
                JSONObject obj = JSON.parseObject(json);
                return obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
