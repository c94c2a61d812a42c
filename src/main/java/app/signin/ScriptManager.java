/*
 * Reads the app's JSON configuration and script files cached in private storage, and builds the
 * JavaScript injected into web pages. The configuration is the string stored under Global_Config
 * in key-value storage, or the bundled config.json asset when nothing is stored; saveGlobalConfig
 * writes that string. Script URLs in the config's script object map to local files named after
 * each URL's last path segment. updateScript downloads those files on a background thread, and
 * readScriptFile reads them. Most methods are synchronized on the class, but updateScript's
 * download runs outside that lock.
 */
package app.signin;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.ralrelor.entity.DomBlock;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import app.util.AndroidUtils;
import app.util.FileUtils2;
import app.util.HttpDownloader;
import app.util.StringUtils;

import org.apache.commons.io.FileUtils;

public final class ScriptManager {
    private static final String TAG = "b";

    static String getTag() {
        return TAG;
    }

    /**
     * Returns the cached script named by script.adblockRule. It returns an empty string, never
     * null, when the file is missing, the key is absent or any step throws.
     */
    public synchronized static String getAdBlockScript(Context c) {
        try {
            JSONObject json = getJsonObject(c, "script");
            String s = readScriptFile(c, json.getString("adblockRule"));
            return StringUtils.isEmpty(s) ? "" : s;
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads and parses the config again on every call, with no caching, so a newly saved config is
     * seen by the next getter.
     */
    private synchronized static JSONObject getGlobalConfig(Context c) {
        String stored = KeyValueUtil.getString("Global_Config", null);

        return JSON.parseObject(StringUtils.isEmpty(stored) ? FileUtils2.readAsset(c, "config.json") : stored);
    }
    public synchronized static JSONArray getJsonArray(Context c, String key) {
        return getGlobalConfig(c).getJSONArray(key);
    }

    public synchronized static JSONObject getJsonObject(Context c, String key) {
        return getGlobalConfig(c).getJSONObject(key);
    }


    /**
     * Each of these constant getters re-reads the whole config and picks one field from its
     * constant object.
     */
    public synchronized static String getContactEmail(Context c) {
        return getJsonObject(c, "constant").getString("email");
    }

    /**
     * Builds the store listing URL from this app's package name and does not use the config.
     */
    public static String getStoreUrl(Context c) {
        return "https://play.google.com/store/apps/details?id=" + c.getPackageName();
    }

    public synchronized static String getManualDevice(Context c) {
        return getJsonObject(c, "constant").getString("manualDevice");
    }

    public synchronized static String getManual(Context c) {
        return getJsonObject(c, "constant").getString("manual");
    }
    public synchronized static String getNativeHost(Context c) {
        return getJsonObject(c, "constant").getString("nativeHost");
    }

    // The cached script is stored under the last path segment of its URL
    private synchronized static String readScriptFile(Context context, String url) {
        // For example, a URL ending in /js/main.js reads main.js from the app's files directory. A
        // missing file gives null, and a read failure is rethrown as an unchecked exception.
        var segments = url.split("/");
        File f = context.getFileStreamPath(segments[segments.length - 1]);
        if (f.exists()) {
            try {
                return FileUtils.readFileToString(f, "utf-8");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            return null;
        }
    }

    /**
     * Builds the page script from the cached file named by script.ralrelor. When the WebView has a
     * URL and the stored element-hiding rules for its host are not empty, CSS that hides those
     * selectors is appended. Returns null when the script is missing or empty, or when any step
     * throws.
     */
    public  synchronized static String getInjectScript(Context context,WebView wv, boolean enableAdBlocker) {
        try {

            JSONObject json = getJsonObject(context, "script");

            String s = readScriptFile(context, json.getString("ralrelor"));
            if (StringUtils.isEmpty(s)) {
                return null;
            }

            // Every occurrence of the placeholder is replaced. For example, a false
            // enableAdBlocker leaves the literal text false in the script.
            s = s.replace("${EnableAdBlocker}", enableAdBlocker + "");

            String url = wv.getUrl();
            if (!StringUtils.isEmpty(url)) {
                var blocks = DomBlock.getDomBlockList(Uri.parse(url).getHost());
                if (!blocks.isEmpty()) {
                    // Each selector becomes one CSS rule. For example, .ad and #top give
                    // .ad{display:none !important}#top{display:none !important}.
                    var sb = new StringBuilder();
                    for (var b : blocks) {
                        // Newlines are removed and backslashes and double quotes escaped in each
                        // selector because the rules are placed inside a JavaScript string literal
                        // below, where a raw newline or double quote would end the string.
                        sb.append(b.selector.replace("\n", "").replace("\\", "\\\\").replace("\"", "\\\"")).append("{display:none !important}");
                    }
                    String styleScript = "var style = document.createElement(\"style\");style.innerHTML = \"${innerHTML}\";document.getElementsByTagName(\"HEAD\").item(0).appendChild(style);";
                    // String.replace substitutes text literally, so characters inside the CSS are
                    // not read as patterns.
                    styleScript = styleScript.replace("${innerHTML}", sb.toString());
                    // Wrapped in an immediately invoked function so that its style variable stays
                    // local and does not clash with names in the main script.
                    s += "(function(){${code}})();".replace("${code}", styleScript);
                }
            }

            return s;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stored exactly as given, without parsing, so invalid JSON only shows up when a later getter
     * parses it.
     */
    public synchronized static void saveGlobalConfig(String configJson) {
        KeyValueUtil.put("Global_Config", configJson);
    }

    /**
     * Returns at once and does the work on a new thread; synchronized covers only starting that
     * thread. A missing file is always downloaded, while an existing one is refreshed only when
     * the network is available. If callback is not null, it receives the file's text on the
     * background thread. An IOException anywhere in the body is logged and skips the callback.
     */
    public synchronized static void updateScript(Context c, String scriptUrl, Consumer<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    var segments = scriptUrl.split("/");
                    File f = c.getFileStreamPath(segments[segments.length - 1]);

                    if (!f.exists()) {
                        HttpDownloader.downloadFile(scriptUrl, null, f.getAbsolutePath(), null);
                        Log.d(TAG, "更新脚本成功:" + scriptUrl);
                    } else if (AndroidUtils.isNetworkAvailable(c)) {
                        HttpDownloader.downloadFile(scriptUrl, null, f.getAbsolutePath(), null);
                        Log.d(TAG, "更新脚本成功:" + scriptUrl);
                    }
                    if (callback != null) {
                        String text = FileUtils.readFileToString(f, "utf-8");
                        callback.accept(text);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "更新脚本失败:" + scriptUrl);
                }
            }
        }).start();
    }
}
