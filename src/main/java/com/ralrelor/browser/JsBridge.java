/*
 * Exposes one JavaScript entry point, execute, through which page script calls named native
 * handlers with a JSON message of method, param and callback. The message is parsed on the calling
 * thread, and dispatch then runs on the UI thread. dispatch drops the call unless the WebView's
 * current host is in an allow-list, then looks the method up in the handlers map filled by the
 * constructor. Handlers show toasts, use the clipboard, start downloads, casting and sharing, make
 * HTTP requests, show interstitial ads and return the user session. Results return by evaluating
 * the callback string as script, with ${data} replaced by URL-encoded data.
 */
package com.ralrelor.browser;

import app.signin.ScriptManager;
import app.signin.SignInHelper;
import app.signin.AdBlockSettings;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.webview.CommonWebView;
import com.valretro.download.api.DownloadInfo;
import com.ralrelor.core.UserInfo;

import java.util.HashMap;
import java.util.Map;

import app.ads.api.AdManager;
import app.net.callback.RequestOptions;
import app.net.callback.ResponseCallback;
import app.ui2.CastHelper;
import app.ui2.DownloadListActivity;
import app.license.LicenseManager;
import app.util.AndroidUtils;
import app.util.DialogHelper;
import app.util.StringUtils;
import app.util.UiUtils;
import app.util.VolleyRequests;

import org.json.JSONException;

public class JsBridge {
    /**
     * Maps method names such as http.get to handlers. It is filled only by the register methods
     * called from the constructor.
     */
    protected Map<String, JsHandler> handlers = new HashMap<>();
    private CommonWebView webView;

    // 调试模式
    private boolean debugMode = false;

    // 构造
    public JsBridge(CommonWebView webView) {
        this.webView = webView;
        // A name that no register group adds falls through to the upgrade toast in dispatch.
        registerSystemHandlers();
        registerHttpHandlers();
        registerAdHandlers();
        registerUserHandlers();
        if (debugMode) webView.clearCache(true);
    }

    @JavascriptInterface
    public void execute(String message) {
        // Expected shape:
        // {"method":"system.toast","param":{"msg":"hi"},"callback":"cb('${data}')"}. A missing
        // param or callback reads as null.
        JSONObject json = JSON.parseObject(message);
        String method = json.getString("method");
        JSONObject param = json.getJSONObject("param");
        // Methods marked @JavascriptInterface are called on a WebView background thread, while the
        // WebView and UI calls in the handlers must run on the UI thread, hence the hop below.
        String callback = json.getString("callback");

        // 在主线程执行
        UiUtils.runOnUiThread((Activity) webView.getContext(), () -> dispatch(method, param, callback));
    }

    private void dispatch(String method, JSONObject param, String callback) {
        // With no loaded URL there is no host to check, so the call is dropped without notice.
        String url = webView.getUrl();
        if (StringUtils.isEmpty(url)) return;
        if (!debugMode) {
            // The host must exactly equal one entry of the comma-separated list from
            // ScriptManager.getNativeHost. There is no subdomain or wildcard matching, so an entry
            // a.b does not admit x.a.b, and a rejected call gets no reply.
            String host = Uri.parse(url).getHost();

            // Check host permission
            boolean valid = false;
            for (String allowedHost : ScriptManager.getNativeHost(webView.getContext()).split(",")) {
                if (allowedHost.equals(host)) {
                    valid = true;
                    break;
                }
            }
            if (!valid) return;
        }

        // Known methods run right away on the UI thread. An unknown method only shows a toast, and
        // its callback is never evaluated.
        JsHandler handler = handlers.get(method);
        if (handler != null) handler.handle(param, callback);
        else {
            Toast.makeText(webView.getContext(),"please upgrade ralrelor to latest version",Toast.LENGTH_SHORT).show();
        }
    }

    @FunctionalInterface
    private interface JsHandler {
        void handle(JSONObject param, String callback);
    }

    //------------------------------------------------------------------------------------------------------------------
    // system - 系统
    //------------------------------------------------------------------------------------------------------------------
    private void registerSystemHandlers() {
        // Every system handler except system.paste ignores callback; paste answers with the
        // clipboard text.
        handlers.put("system.toast", this::showToast);
        handlers.put("system.copy", this::copyText);
        handlers.put("system.paste", this::pasteText);
        handlers.put("system.download", this::downloadFile);
        handlers.put("system.cast", this::castToDevice);
        handlers.put("system.share", this::shareContent);
    }

    private void showToast(JSONObject param, String callback) {
        String msg = param.getString("msg");
        Toast.makeText(webView.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
    private void copyText(JSONObject param, String callback) {
        AndroidUtils.copyToClipboard(webView.getContext(), param.getString("text"));
    }
    private void pasteText(JSONObject param, String callback) {
        evaluateCallback(callback, AndroidUtils.getClipboardText(webView.getContext()));
    }
    private void downloadFile(JSONObject param, String callback) {
        // These casts assume the WebView was created with a BaseActivity context.
        BaseActivity activity = (BaseActivity) webView.getContext();
        // Only url and fileName are taken from param.
        DownloadInfo downloadInfo = new DownloadInfo(null, param.getString("url"));
        downloadInfo.fileName = param.getString("fileName");
        DownloadListActivity.addDownloadTask(activity, downloadInfo);
    }
    private void castToDevice(JSONObject param, String callback) {
        CastHelper.launch((BaseActivity) webView.getContext(), param.getString("url"));
    }
    private void shareContent(JSONObject param, String callback) {
        AndroidUtils.shareText((BaseActivity) webView.getContext(), param.getString("title"), param.getString("text"));
    }

    //------------------------------------------------------------------------------------------------------------------
    // http - 网络
    //------------------------------------------------------------------------------------------------------------------
    private void registerHttpHandlers() {
        handlers.put("http.get", this::httpGet);
        handlers.put("http.post", this::httpPost);
        handlers.put("http.restful", this::httpRestful);
    }

    /**
     * 执行通用get请求
     * @param param 请求参数，包含url，mask（是否需要遮罩）
     * @param callback 请求回调
     */
    private void httpGet(JSONObject param, String callback) {
        // getBooleanValue reads a missing mask as false, so no dialog appears unless the page asks
        // for one.
        String url = param.getString("url");
        boolean showDialog = param.getBooleanValue("mask");

        // 使用WEBVIEW的宿主作为context
        Activity context = (Activity) webView.getContext();
        Dialog loadingDialog = null;
        if (showDialog) {
            loadingDialog = DialogHelper.createLoadingDialog(context, "loading", true, null);
            DialogHelper.showIfActive(loadingDialog);
        }

        // An effectively final copy lets the anonymous callback capture the dialog, which is null
        // without mask.
        final Dialog loadingDialog2 = loadingDialog;
        VolleyRequests.getString(context, url, new VolleyRequests.HttpCallback() {
            @Override
            public void onError(VolleyError error) {
                // 收起遮罩
                DialogHelper.dismissSafely(loadingDialog2);

                // 回调
                JSONObject resp = new JSONObject();
                // Every failure is reported as code 503 with the Volley error message as content;
                // the real HTTP status is not passed on.
                resp.put("code", 503);
                resp.put("content", error.getMessage());
                sendCallback(JsBridge.this, callback, resp.toJSONString());
            }
            @Override
            public void onSuccess(String content) {
                // 收起遮罩
                DialogHelper.dismissSafely(loadingDialog2);

                // 回调
                JSONObject resp = new JSONObject();
                // Success sends {"code":200,"content":<response text>} as the callback data, which
                // evaluateCallback then URL-encodes.
                resp.put("code", 200);
                resp.put("content", content);
                sendCallback(JsBridge.this, callback, resp.toJSONString());
            }
        });
    }

    /**
     * 执行通用post请求
     * @param param 请求参数，包含url，body，mask（是否需要遮罩）
     * @param callback 请求回调
     */
    private void httpPost(JSONObject param, String callback) {
        String url = param.getString("url");
        JSON body = param.getJSONObject("body");
        boolean showDialog = param.getBooleanValue("mask");

        // 使用WEBVIEW的宿主作为context
        Activity context = (Activity) webView.getContext();
        Dialog loadingDialog = null;
        if (showDialog) {
            loadingDialog = DialogHelper.createLoadingDialog(context, "loading", true, null);
            DialogHelper.showIfActive(loadingDialog);
        }

        // A missing body becomes {}, so postJson receives a JSON object whenever the conversion
        // below succeeds.
        if (body == null) body = new JSONObject();
        org.json.JSONObject jsonBody = null;
        try {
            // fastjson and org.json objects are different types, so the body is converted by
            // serialising it and parsing it again. If that parse throws, jsonBody stays null and
            // is passed to postJson as null.
            jsonBody = new org.json.JSONObject(body.toJSONString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Dialog loadingDialog2 = loadingDialog;
        VolleyRequests.postJson(context, url, jsonBody, new VolleyRequests.HttpCallback() {
            @Override
            public void onError(VolleyError error) {
                // 收起遮罩
                DialogHelper.dismissSafely(loadingDialog2);

                // 回调
                JSONObject resp = new JSONObject();
                resp.put("code", 503);
                resp.put("content", error.getMessage());
                sendCallback(JsBridge.this, callback, resp.toJSONString());
            }
            @Override
            public void onSuccess(String content) {
                // 收起遮罩
                DialogHelper.dismissSafely(loadingDialog2);

                // 回调
                JSONObject resp = new JSONObject();
                resp.put("code", 200);
                resp.put("content", content);
                sendCallback(JsBridge.this, callback, resp.toJSONString());
            }
        });
    }

    /**
     * 执行通用restful请求
     * @param param 请求参数，包含url，body，mask（是否需要遮罩）
     * @param callback 请求回调
     */
    private void httpRestful(JSONObject param, String callback) {
        String url = param.getString("url");
        JSONObject body = param.getJSONObject("body");
        boolean showDialog = param.getBooleanValue("mask");

        // The mask flag travels in RequestOptions here rather than being handled by a local dialog
        // as in httpGet and httpPost.
        RequestOptions options = new RequestOptions();
        options.showDialog = showDialog;
        // 使用WEBVIEW的宿主作为context
        Activity context = (Activity) webView.getContext();
        // Only onSuccess is overridden here. Its reply is {"code":code,"data":data}, with both
        // values as SignInHelper delivers them.
        SignInHelper.signIn(context, url, body, options, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, int code) {
                // 回调
                JSONObject resp = new JSONObject();
                resp.put("code", code);
                resp.put("data", data);
                sendCallback(JsBridge.this, callback, resp.toJSONString());
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // ad - 广告
    //------------------------------------------------------------------------------------------------------------------
    private void registerAdHandlers() {
        // 展示插屏广告
        handlers.put("ad.interstitial", this::showInterstitial);
    }

    /**
     * 广告关闭回调
     * @param callback 回调函数
     */
    private void onAdClosed(String callback) {
        // No data is sent, so ${data} in the callback becomes empty text and the page learns only
        // that the ad closed.
        sendCallback(this, callback, null);
    }

    /**
     * 展示插屏广告
     * @param param 参数
     * @param callback 回调函数
     */
    private void showInterstitial(JSONObject param, String callback) {
        // The callback fires from AdManager's close hook, not when this handler returns.
        AdManager.showInterstitial((BaseActivity) webView.getContext(), () -> onAdClosed(callback));
    }

    //------------------------------------------------------------------------------------------------------------------
    // user - 用户相关
    //------------------------------------------------------------------------------------------------------------------
    private void registerUserHandlers() {
        handlers.put("user.session", this::getUserSession);
    }

    // 获取用户会话信息
    private void getUserSession(JSONObject param, String callback) {
        // Without a signed-in user, data stays null and the callback still runs, with ${data}
        // empty.
        UserInfo userInfo = AdBlockSettings.getUserInfo();
        String data = null;
        if (userInfo != null) {
            JSONObject session = new JSONObject();
            session.put("sid", userInfo.sid);
            session.put("name", userInfo.name);
            session.put("account", userInfo.account);
            session.put("photoUrl", userInfo.photoUrl);
            // The license signature and signed data are sent along with the account fields.
            session.put("signature", LicenseManager.getSignature());
            session.put("signedData", LicenseManager.getSignedData());
            data = JSON.toJSONString(session);
        }
        evaluateCallback(callback, data);
    }

    /**
     * 回调（通过WebView执行JS脚本）
     * @param callback 回调脚本，其中的${data}替换为回调参数
     * @param data 回调参数，将进行URL编码
     */
    private void evaluateCallback(String callback, String data) {
        // With no callback script the result is discarded.
        if (StringUtils.isEmpty(callback)) return;
        if (!StringUtils.isEmpty(data)) {
            // Encoding keeps quotes and similar characters in data from breaking the script text.
            // Any '+' in the encoded form is then rewritten to %20, so an encoder output of a+b
            // for "a b" reaches the page as a%20b.
            data = StringUtils.urlEncode(data);
            data = data.replace("+", "%20");
        }

        // Plain text substitution of every ${data}. For example, cb('${data}') with data {"k":1}
        // becomes cb('%7B%22k%22%3A1%7D') under standard URL encoding, and null data gives cb('').
        String script = callback.replace("${data}", data == null ? "" : data);
        webView.evaluateJavascript(script, null);
    }

    /**
     * Static entry used by the anonymous HTTP and sign-in callbacks, which pass JsBridge.this
     * explicitly.
     */
    static void sendCallback(JsBridge jsBridge, String callback, String data) {
        jsBridge.evaluateCallback(callback, data);
    }
}
