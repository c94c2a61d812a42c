/*
 * Shows one page of a locally stored web app in a CommonWebView. onCreate reads webappUrl and
 * checkUpdate from the intent, resolves the WebappInfo, and may wipe the WebView cache and local
 * copy. It then checks the remote manifest version, downloads the app, or renders at once, and the
 * download and version-check paths both end in renderPage. renderPage reads the page's title and
 * meta tags to set up the top bar, then loads the file as a file URL with the original query. Page
 * navigation returns through startWebapp, which opens another WebappActivity, or goes to an
 * external opener.
 */
package com.webapp.activity;

import app.webapp.Drawables;
import app.webapp.Ids;
import app.webapp.Layouts;
import app.webapp.bridge.PlusNativeBridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.util.HttpUtil;
import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.WebViewCallback;
import com.valretro.common.webview.WebViewOptions;
import com.valretro.thindownload.DownloadRequest;
import com.webapp.core.WebappConfig;
import com.webapp.core.WebappInfo;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import app.util.AndroidUtils;
import app.util.FileUtils2;
import app.util.StringUtils;
import app.util.TaskRunner;
import app.util.UiUtils;
import app.util.VolleyRequests;

/**
 * 站点窗口
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"}) public class WebappActivity extends BaseActivity {

    private static final String logTag = WebappActivity.class.getName();

    /** 顶部栏 */
    private LinearLayout topBar;
    private TextView titleView;
    private TextView nameView;

    // Set to null in onDestroy; renderPage and the version-check callback test for null so that a
    // late callback does not touch a destroyed view.
    private CommonWebView webView;
    private FrameLayout webContainer;

    private View loadingView;
    private View downloadView;
    private TextView progressText;

    // Comes from the intent extra; renderPage takes its last path segment as the page file and
    // appends its query to the file URL.
    private String webappUrl;
    // Resolved from webappUrl in onCreate; supplies the app name, the manifest and the local
    // folder.
    private WebappInfo webappInfo;

    // 跳过第一次resume
    private boolean skipFirstResume = true;

    /**
     * 下载webapp
     */
    private void downloadApp () {
        // Shows the loading and download overlays; progressText shows the percentage passed to
        // onProgress.
        loadingView.setVisibility(View.VISIBLE);
        downloadView.setVisibility(View.VISIBLE);
        // Callbacks arrive on the download thread, so each goes through runOnUiThread.
        webappInfo.download(this, new HttpUtil.DownloadListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long downloadedBytes, long totalBytes, int progress) {
                UiUtils.runOnUiThread(WebappActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        progressText.setText(progress + "%");
                    }
                });
            }

            @Override
            public void onComplete(DownloadRequest downloadRequest) {
                Log.d(logTag, "下载完成");
                // The fresh copy is rendered only after the whole download completes.
                UiUtils.runOnUiThread(WebappActivity.this, () -> renderPage());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(logTag, "下载失败");
                // On failure only a toast is shown, and nothing is rendered.
                UiUtils.runOnUiThread(WebappActivity.this, () ->
                Toast.makeText(WebappActivity.this, "load webapp fail", Toast.LENGTH_SHORT).show());
            }

        });
        Log.d(logTag, "开始下载webapp:" + this.webappUrl);
    }

    // Needs the layout set first, so onCreate calls it right after setContentView.
    private void initViews () {
        topBar = findViewAs(Ids.top_bar, LinearLayout.class);
        titleView = findViewAs(Ids.title_text, TextView.class);
        nameView = findViewAs(Ids.name_text, TextView.class);
        webView = findViewAs(Ids.web_view, CommonWebView.class);
        webContainer = findViewAs(Ids.web_container, FrameLayout.class);
        loadingView = findView(Ids.loading_view);
        downloadView = findView(Ids.download_view);
        progressText = findViewAs(Ids.progress_text, TextView.class);
        /* 为webView设置回调 */
        WebViewOptions options = new WebViewOptions() {
            /* 返回网页所在的容器 */
            @Override
            public ViewGroup getContainer() {
                return webContainer;
            }
        };
        // Close and back both finish the activity, so each page sits in its own activity and going
        // back means leaving it.
        WebViewCallback webViewCallback = new WebViewCallback(webView) {

            @Override
            public void onClose() {
                WebappActivity.this.finish();
            }

            @Override
            public void onResourceRequest(WebResourceRequest request) {
                // Resource requests go through the same routing as navigations.
                loadRequestUrl(request);
            }

            @Override
            public void loadRequestUrl(WebResourceRequest request) {

                String url = request.getUrl().toString();
                if (url.startsWith("webapp://")) {
                    // 跨站跳转
                    startWebapp(WebappActivity.this, url, false);
                    return;
                }
                if (url.startsWith("file://")) {
                    // file协议解析为webapp协议
                    Uri fileUri = Uri.parse(url);
                    List<String> pathList = fileUri.getPathSegments();
                    String name = pathList.get(pathList.size() - 2);
                    String path = pathList.get(pathList.size() - 1);
                    String query = fileUri.getQuery();
                    String webUrl = "webapp://" + name + "/" + path;
                    if (! StringUtils.isEmpty(query)) {
                        // 存在参数
                        webUrl += "?" + query;
                    }
                    startWebapp(WebappActivity.this, webUrl, false);
                    return;
                }
                // 外链跳转
                AndroidUtils.openUrl(WebappActivity.this, url);
            }


            /**
             * 返回键处理：关闭窗口
             */
            @Override
            public void onGoBack() {
                WebappActivity.this.finish();
            }

        };
        // After setup, a PlusNative bridge bound to this WebView is exposed to page scripts as
        // window.PlusNative.
        webView.setup(options, webViewCallback);
        // 注入原生交互对象
        webView.addJavascriptInterface(
                new PlusNativeBridge(webView), "PlusNative");
    }

    /**
     * 启动webapp页面
     * @param activity  当前窗口
     * @param webappUrl webapp地址
     * @param resetAll  是否重置任务
     */
    static public void startWebapp (Activity activity, String webappUrl, boolean resetAll) {

        // When fromWebappUrl returns null, nothing is started and a toast is shown.
        WebappInfo webappInfo = WebappInfo.fromWebappUrl(activity, webappUrl);
        if (webappInfo != null) {
            // 验证新窗口和当前窗口是否webapp一致，如果不一致则检查版本
            boolean checkUpdate = false;
            // checkUpdate stays false only for a jump between pages of the same app, e.g.
            // shop/list.html to shop/item.html; a different app, or a caller that is not a
            // WebappActivity, gets a version check.
            if (activity instanceof WebappActivity) {
                WebappActivity webappActivity = (WebappActivity) activity;
                WebappInfo oldWebappInfo = webappActivity.getWebappInfo();
                if (! webappInfo.name.equals(oldWebappInfo.name)) {
                    // webapp不一致
                    checkUpdate = true;
                }
            } else checkUpdate = true;
            Intent intent = new Intent(activity, WebappActivity.class);
            // 同一个webapp内跳转时跳过checkUpdate
            intent.putExtra("checkUpdate", checkUpdate);
            intent.putExtra("webappUrl", webappUrl);
            // Adds only FLAG_ACTIVITY_NEW_TASK when resetAll is set; the calling activity is not
            // finished here.
            if (resetAll) {
                // 新建任务栈
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "webapp not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 启动渲染页面
     */
    private void renderPage () {
        // webView is null after onDestroy, so a late download or timer callback just finishes.
        if (webView == null) {
            this.finish();
            return;
        }
        if (loadingView.getVisibility() == View.VISIBLE) {
            // 隐藏加载标识
            loadingView.setVisibility(View.GONE);
        }
        File appPath = webappInfo.getAppFile().getParentFile();
        Uri webUri = Uri.parse(webappUrl);
        // 页面文件位于webapp目录下，取地址的最后一段
        String pagePath = appPath.getAbsolutePath()
                + "/" + webUri.getLastPathSegment();
        File pageFile = new File(pagePath);
        if (! pageFile.exists()) {
            // 开始渲染前检查文件是否存在
            this.finish();
            return;
        }
        // 读出网页标题和meta配置
        try {
            String pageContent = FileUtils.readFileToString(pageFile, "utf-8");
            // Greedy and DOTALL, so the match runs across lines from the first <head> to the last
            // </head>.
            Pattern headRegex = Pattern.compile("<head>.+</head>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher headMatcher = headRegex.matcher(pageContent);
            boolean enableBorderBar = true;
            String pageTitle = "";

            if (headMatcher.find()) {
                String headContent = headMatcher.group();
                // Without DOTALL the title must open and close on one line; otherwise pageTitle
                // stays empty and the top bar is hidden.
                Pattern titleRegex = Pattern.compile("<title>(.+)</title>",
                        Pattern.CASE_INSENSITIVE);
                Matcher titleMatcher = titleRegex.matcher(headContent);

                if (titleMatcher.find()) {
                    // 提取匹配组
                    pageTitle = titleMatcher.group(1);
                }
                // 循环提取meta信息
                Pattern metaRegex = Pattern.compile("<meta +name=\"(.+)\" +content=\"(.+)\" */>",
                        Pattern.CASE_INSENSITIVE);
                // Meta tags are matched over the whole page, not just the head. Each needs name
                // before content, both in double quotes, and a closing />, and they are read only
                // when a <head> block exists.
                Matcher metaMatcher = metaRegex.matcher(pageContent);
                while (metaMatcher.find()) {
                    String metaName = metaMatcher.group(1);
                    String metaContent = metaMatcher.group(2);
                    switch (metaName) {
                        // Only h5-actionbar-bottomline is read; any content other than "true"
                        // turns the bar's bottom line off.
                        case "h5-actionbar-bottomline": enableBorderBar = "true".equals(metaContent); break;
                    }
                }
            }
            // 设置status的下划线
            if (! enableBorderBar) {
                topBar.setBackgroundResource(Drawables.top_bar_no_line);
            }
            // 设置标题
            if (StringUtils.isEmpty(pageTitle)) {
                // 自定义标题为空，则不显示标题
                topBar.setVisibility(View.GONE);
            } else {
                // 设置顶部标题
                titleView.setText(pageTitle);
            }
        } catch (Exception e) {
            // 程序异常
            e.printStackTrace();
            // A read or regex failure ends the activity before anything is loaded.
            Toast.makeText(this, "manifest error", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        // 要打开的文件
        String fileUrl = "file://" + pagePath;
        // The original query is kept so page scripts see the same parameters, e.g. list.html?id=3.
        String queryString = webUri.getQuery();
        if (! StringUtils.isEmpty(queryString)) {
            // 存在query参数
            fileUrl += "?" + queryString;
        }
        webView.loadUrl(fileUrl);
    }

    // startWebapp reads this to compare app names.
    public WebappInfo getWebappInfo () {
        return webappInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置默认界面
        setContentView(Layouts.activity_webapp);
        initViews();
        // 读取网址参数
        webappUrl = getIntent().getStringExtra("webappUrl");
        // Defaults to false, so an intent without the extra skips the version check.
        boolean checkUpdate = getIntent().getBooleanExtra("checkUpdate", false);
        webappInfo = WebappInfo.fromWebappUrl(this, webappUrl);
        // A throwaway WebView clears the WebView cache, then the folder holding the app file is
        // deleted.
        if (WebappConfig.getInstance().isClearCache()) {
            // 清除缓存
            // 清除旧的webapp文件夹
            WebView innerWebView = new WebView(this);
            innerWebView.clearCache(true);
            innerWebView.destroy();
            FileUtils2.deleteRecursively(webappInfo.getAppFile().getParentFile());
        }
        // Stays 0 without a local manifest, so any remote version above 0 triggers a download.
        int localVersion = 0;
        JSONObject manifest = webappInfo.getManifest();
        if (manifest != null) {
            nameView.setText(manifest.getString("name"));
            localVersion = manifest.getIntValue("version");
        }
        // With checkUpdate set, the remote manifest decides between downloading and rendering, and
        // onCreate returns at the end of this block.
        if (checkUpdate) {
            loadingView.setVisibility(View.VISIBLE);
            // 检查是否需要更新
            final long startTime = System.currentTimeMillis();
            final int _localVersion = localVersion;
            VolleyRequests.getString(this, WebappConfig.getInstance().getManifestUrl(), new VolleyRequests.HttpCallback() {

                // With no local manifest, nothing is rendered and the loading view stays up.
                @Override
                public void onError(VolleyError error) {
                    // 网络异常
                    Toast.makeText(WebappActivity.this, "network error", Toast.LENGTH_SHORT).show();
                    // Offline, a local copy is shown as it is
                    if (manifest != null) renderPage();
                }

                @Override
                public void onSuccess(String resultContent) {
                    if (webView == null) return;
                    JSONObject resultObject = JSONObject.parseObject(resultContent);
                    // The remote manifest is an object keyed by app name, and each entry carries a
                    // version.
                    JSONObject webappObject = resultObject.getJSONObject(webappInfo.name);
                    if (webappObject == null) {
                        Toast.makeText(WebappActivity.this, "webapp not exists", Toast.LENGTH_SHORT).show();
                        WebappActivity.this.finish();
                        return;
                    }
                    // 判断版本
                    int remoteVersion = webappObject.getIntValue("version");
                    // Example: local 3 and remote 4 starts a download; equal versions, or a newer
                    // local one, render the local copy.
                    if (_localVersion < remoteVersion) {
                        // 本地版本过期
                        Log.d(logTag, "webapp本地版本过期，开始更新");
                        downloadApp();
                    } else {
                        // 本地是最新版本
                        Log.d(logTag, "webapp本地是最新版本");
                        final long elapsed = System.currentTimeMillis() - startTime;
                        if (elapsed < 400) {
                            // 不到0.4秒，补足到0.4秒再渲染
                            TaskRunner.execute(WebappActivity.this, new TaskRunner.TaskCallback() {
                                @Override
                                public Object doInBackground(TaskRunner.LoadingTask loadingTask) {
                                    try {
                                        // 延迟到动画有个效果
                                        Thread.sleep(400 - elapsed);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                                @Override
                                public void onFinished(Object info) {
                                    Log.d(logTag, "webapp本地已存在, 直接渲染");
                                    renderPage();
                                }
                            });
                        } else {
                            Log.d(logTag, "webapp本地已存在, 直接渲染");
                            renderPage();
                        }
                    }
                }
            });
            return;
        }
        // Without checkUpdate, the local copy is used if a manifest exists; otherwise the app is
        // downloaded first.
        if (manifest == null) {
            // 文件不存在，开始下载
            Log.d(logTag, "webapp本地不存在, 开始下载");
            downloadApp();
        } else {
            // 直接渲染页面
            Log.d(logTag, "webapp本地已存在, 直接渲染");
            renderPage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            // The null checks in renderPage and onSuccess rely on this field being cleared.
            webView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the resume event reaches the page only on
        // later resumes.
        if (skipFirstResume) {
            skipFirstResume = false;
            return;
        }
        if (webView != null) {
            webView.onResume();
            // The guard on window.plus lets pages without that object ignore the call; no result
            // callback is given.
            webView.evaluateJavascript("if(window.plus){window.plus.event._onResume();}", null);
        }
    }

}
