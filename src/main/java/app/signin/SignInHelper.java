/*
 * Sends API requests that carry the user's session and license data. The class also installs the
 * app-wide ErrorHandler that turns request failures into toasts. That handler is registered by the
 * static initializer when the class is first initialized. signIn adds the session id and any
 * stored license signature to the request body, then hands it to ApiRequester. signInWithLoading
 * does the same with a loading dialog turned on.
 */
package app.signin;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import app.license.LicenseManager;
import app.net.callback.ApiRequester;
import app.net.callback.ErrorHandler;
import app.net.callback.RequestOptions;
import app.net.callback.ResponseCallback;
import app.ui2.SignInActivity;

public class SignInHelper {
    /**
     * Template with ${sid} and ${deviceName} placeholders. The host is taken from an HTTPS base
     * URL and reused with the ws scheme on port 3000.
     */
    public static final String signinUrl = "ws://" + Uri.parse("https://api.service.example").getHost() + ":3000/ws/signin/v1?app=ralrelor&sid=${sid}&systemType=android&deviceName=${deviceName}";
    static {
        ErrorHandler.setInstance(new ErrorHandler() {

            @Override
            public void onNetworkError(Context context, Throwable cause) {
                cause.printStackTrace();
                Toast.makeText(context, "request failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBusinessError(Context context, RequestOptions ro, ResponseCallback callback, JSONObject result, int code, String message) {
                // Business and invalid-parameter errors show the server's message, while server
                // errors show a fixed text.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onServerError(Context context, RequestOptions ro, ResponseCallback callback, JSONObject result, int code, String message) {
                Toast.makeText(context, "system exception", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onInvalidParams(Context context, RequestOptions ro, ResponseCallback callback, JSONObject result, int code, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNotLoggedIn(Context context, RequestOptions ro, ResponseCallback callback, JSONObject result, int code, String message) {
                // The stored user info is cleared first, so a later signIn sends no sid. Then the
                // sign-in screen opens.
                AdBlockSettings.setUserInfo(null);
                SignInActivity.launch(context);
            }
        });
    }

    public static void signIn(Activity activity, String url, JSONObject params, RequestOptions ro, ResponseCallback callback) {
        // A null params is replaced by a new object. A non-null one is filled in place, so the
        // caller's object gains these fields.
        var req = params == null ? new JSONObject() : params;
        var userInfo = AdBlockSettings.getUserInfo();
        if (userInfo != null) {
            req.put("sid", userInfo.sid);
        }
        // The signature and signed data are added as a pair, and only when a license is stored.
        if (LicenseManager.hasStoredLicense()) {
            req.put("googleSignature", LicenseManager.getSignature());
            req.put("googleSignedData", LicenseManager.getSignedData());
        }
        new ApiRequester().request(activity, url, req, ro, callback);
    }

    public static void signInWithLoading(Activity activity, String url, JSONObject params, ResponseCallback callback) {
        // Fresh options with the loading dialog and its message turned on, passed to signIn
        // unchanged otherwise.
        var ro = new RequestOptions();
        ro.showDialog = true;
        ro.loadingMessage = "Loading";

        signIn(activity, url, params, ro, callback);
    }
}
