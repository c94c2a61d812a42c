/*
 * Signs JSON API requests and posts them through VolleyRequests, with an optional loading dialog
 * and an optional on-disk response cache. request() derives a cache file from the URL and
 * parameters and sends a digest of any cached content as cacheId. It then adds a timestamp and a
 * sign field before posting. Responses are routed by the body's code field: 200 and 304 go to
 * handleSuccessResponse, and everything else goes to handleErrorResponse, which dispatches to the
 * global ErrorHandler. Both response paths close the dialog and then drop the result if the
 * activity is gone.
 */
package app.net.callback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import app.util.DialogHelper;
import app.util.LogUtils;
import app.util.StringUtils;
import app.util.VolleyRequests;

import org.json.JSONException;

public class ApiRequester {

    private static final String TAG = "m.e";
    /**
     * Replaced by each request that shows a dialog, so it refers only to the most recent one.
     */
    private Dialog progressDialog;

    /**
     * A null result means the error body was missing or unparseable. The network-error handler
     * then runs only when there is no callback or the callback opts in. Codes 400, 401 and 500
     * always go to the handler. Other codes go to the callback only when bypassErrorHandler is
     * set, for example code 403 with bypass on calls onSuccess(data, 403).
     */
    protected final void handleErrorResponse(Context context, RequestOptions options, JSONObject result, ResponseCallback responseCallback, VolleyError error) {
        int code;
        String msg;
        JSONObject response;
        if (result == null) {
            if (responseCallback == null || responseCallback.shouldNotifyError()) {
                ErrorHandler.getInstance().onNetworkError(context, error);
            }

        } else {
            // getIntValue yields 0 when code is absent, so such a body takes the default branch.
            code = result.getIntValue("code");
            msg = result.getString("msg");
            response = result.getJSONObject("data");

            switch (code) {
                case 400:
                    ErrorHandler.getInstance().onInvalidParams(context, options, responseCallback, response, code, msg);
                    break;
                case 401:
                    ErrorHandler.getInstance().onNotLoggedIn(context, options, responseCallback, response, code, msg);
                    break;
                case 500:
                    ErrorHandler.getInstance().onServerError(context, options, responseCallback, response, code, msg);
                    break;
                default:
                    if (options.bypassErrorHandler) {
                        if (responseCallback != null) {
                            responseCallback.onSuccess(response, code);
                        }

                    } else {
                        ErrorHandler.getInstance().onBusinessError(context, options, responseCallback, response, code, msg);
                    }
            }
        }
    }

    /**
     * Called only for body codes 200 and 304.
     */
    protected final void handleSuccessResponse(Context context, RequestOptions options, JSONObject result, ResponseCallback responseCallback) {
        int code = result.getIntValue("code");
        JSONObject response = result.getJSONObject("data");

        switch (code) {
            case 200:
                try {
                    // On 200 the data is written to the cache before the callback runs. If the
                    // write fails, a RuntimeException is thrown and the callback is not called.
                    if (options.cacheEnabled && !StringUtils.isEmpty(options.cacheFilePath)) {
                        org.apache.commons.io.FileUtils.writeStringToFile(new File(options.cacheFilePath), response.toJSONString(), "utf-8");
                    }

                    if (responseCallback != null) {
                        responseCallback.onSuccess(response, code);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                break;
            // 304 answers a matching cacheId. The file at cacheFilePath is read and reported to
            // the callback as code 200. This path needs cacheFilePath, which is set only when
            // cacheEnabled was true in request().
            case 304:
                try {
                    String fileContent = org.apache.commons.io.FileUtils.readFileToString(new File(options.cacheFilePath), "utf-8");
                    if (responseCallback != null) {
                        JSONObject cacheJSON = JSON.parseObject(fileContent);
                        Log.d(TAG, "返回本地缓存: " + JSON.toJSONString(cacheJSON, true));
                        responseCallback.onSuccess(cacheJSON, 200);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                break;

            // Any other code is ignored here.
            default:
        }
    }

    public void request(Activity activity, String requestUrl, JSONObject param, RequestOptions options, ResponseCallback responseCallback) {
        // The cache key is the MD5 of the URL plus the parameter JSON without googleSignature and
        // googleSignedData. It is computed before timestamp and sign are added, so repeated calls
        // with the same inputs reach the same file.
        if (options.cacheEnabled) {
            // A JSON round-trip copy, so removing the signature fields does not change the
            // parameters that are sent.
            JSONObject paramCopy = JSON.parseObject(param.toJSONString());
            paramCopy.remove("googleSignature");
            paramCopy.remove("googleSignedData");
            String md5String = requestUrl + paramCopy.toJSONString();
            md5String = StringUtils.md5(md5String);
            String cacheDir = activity.getCacheDir().getAbsolutePath();
            if (!cacheDir.endsWith("/")) {
                cacheDir += "/";
            }

            options.cacheFilePath = cacheDir + md5String;
            File cacheFile = new File(options.cacheFilePath);
            // cacheId is the MD5 of the cached file content, letting the server answer 304 when
            // the data is unchanged.
            if (cacheFile.exists() && cacheFile.isFile()) {
                try {
                    String content = org.apache.commons.io.FileUtils.readFileToString(cacheFile, "utf-8");
                    param.put("cacheId", StringUtils.md5(content));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Held weakly so an in-flight request does not keep the activity alive.
        WeakReference<Activity> activityRef = new WeakReference<>(activity);

        // The timestamp, and cacheId if present, are added before signing so both are covered by
        // the sign.
        param.put("timestamp", System.currentTimeMillis());
        JSONObject paramForSign = JSON.parseObject(param.toJSONString());

        String signKey = "YOUR_SIGN_KEY";

        // The key goes only into the signing copy and is never sent with the request.
        paramForSign.put("key", signKey);
        String signText = paramForSign.toJSONString();
        // Newlines, spaces and quotes are removed, then the characters are sorted, so the
        // signature depends only on which characters occur and not on key order. For example, the
        // text {a:1} sorts to 1:a{}. Spaces inside values are removed too.
        signText = signText.replace("\n", "");
        signText = signText.replace(" ", "");
        signText = signText.replace("\"", "");
        char[] chars = signText.toCharArray();
        Arrays.sort(chars);
        String signString = new String(chars);
        signString = StringUtils.md5(signString);
        // sign is added to param after the copy was made, so it is not part of its own input.
        param.put("sign", signString);


        JSONObject requestLog = new JSONObject();
        requestLog.put("url", requestUrl);
        requestLog.put("param", param);
        Log.d(TAG, "发起请求:" + "\n" + JSON.toJSONString(requestLog, true));

        if (options.showDialog) {
            // The cancel listener does nothing, so cancelling the dialog does not stop the
            // request.
            progressDialog = DialogHelper.createLoadingDialog(activity, options.loadingMessage, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });
            DialogHelper.showIfActive(progressDialog);
        }
        // Each request dismisses the dialog it showed, even when a later request replaces the field.
        final Dialog requestDialog = progressDialog;

        // Converted to org.json for VolleyRequests. If conversion throws, jo stays null and is
        // passed on as is.
        org.json.JSONObject jo = null;
        try {
            jo = new org.json.JSONObject(param.toJSONString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        VolleyRequests.postJson(activity, requestUrl, jo, new VolleyRequests.HttpCallback() {
            @Override
            public void onError(VolleyError error) {
                // The dialog is closed before the activity check, so it closes even when the
                // response is then dropped.
                if (options.showDialog && requestDialog != null) {
                    DialogHelper.dismissSafely(requestDialog);
                }

                // 界面已释放，不再处理响应
                Activity currentActivity = activityRef.get();
                if (currentActivity == null || currentActivity.isDestroyed()) {
                    return;
                }
                String responseString;
                JSONObject errorResponse = null;
                try {
                    // Any exception here, including one from a missing networkResponse, leaves
                    // errorResponse null, and the error is then handled as a network error.
                    responseString = new String(error.networkResponse.data, "utf-8");
                    errorResponse = JSON.parseObject(responseString);
                    LogUtils.logDebug(TAG, "请求错误响应:" + "\n" + JSON.toJSONString(errorResponse, true));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errorResponse = null;
                }
                handleErrorResponse(currentActivity, options, errorResponse, responseCallback, error);
            }

            @Override
            public void onSuccess(String response) {
                if (options.showDialog && requestDialog != null) {
                    DialogHelper.dismissSafely(requestDialog);
                }

                // 界面已释放，不再处理响应
                Activity currentActivity = activityRef.get();
                if (currentActivity == null || currentActivity.isDestroyed()) {
                    return;
                }

                JSONObject result = JSON.parseObject(response);
                LogUtils.logDebug(TAG, "请求成功响应:" + "\n" + JSON.toJSONString(result, true));

                // The code field in the body, not the HTTP status, decides between the success and
                // error paths.
                int code = result.getIntValue("code");
                if (code == 200 || code == 304) {
                    handleSuccessResponse(currentActivity, options, result, responseCallback);
                } else {
                    handleErrorResponse(currentActivity, options, result, responseCallback, null);
                }


            }
        });


    }


}
