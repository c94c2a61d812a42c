/*
 * Lets the user choose which kinds of browsing data to wipe, then erases them. cleanData reads six
 * check boxes into a CleanDataOptions, passes it to the static clearData, and shows a toast.
 * clearData can also be called directly with any Context and options. A temporary WebView handles
 * the per-WebView steps (history, form data, cache) and is destroyed at the end. Cookies and web
 * storage are cleared through their process-wide singletons.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.valretro.common.proxy.ActivityProxy;
import com.ralrelor.entity.History;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;

public final class CleanDataActivity extends ProxyActivity {

    /**
     * Each flag is checked on its own, so an options object with every flag false only creates and
     * destroys the WebView.
     */
    public static void clearData(Context context, CleanDataOptions options) {
        WebView webview = new WebView(context);
        if (options.clearHistory) {
            History.clear();
            webview.clearHistory();
        }

        if (options.clearFiles) {
            FileCleaner.clearFiles();
        }

        if (options.clearCookies) {
            // No callback is passed, so this method does not wait for the removal to finish.
            CookieManager.getInstance().removeAllCookies(null);
        }

        if (options.clearFormData) {
            webview.clearFormData();
        }

        if (options.clearWebStorage) {
            WebStorage.getInstance().deleteAllData();
        }

        if (options.clearWebCache) {
            // Passing true also deletes the disk-cached files, not only the in-memory cache.
            webview.clearCache(true);
        }

        // Every WebView call above must run before this, since the view is unusable afterwards.
        webview.destroy();
    }

    public static void start(Context context) {
        context.startActivity(ActivityProxy.createIntent(context, CleanDataActivity.class));
    }

    public void cleanData(View view) {
        CleanDataOptions options = new CleanDataOptions();
        options.clearHistory = getView(ViewIds.clearHistoryCheck, CheckBox.class).isChecked();
        options.clearFiles = getView(ViewIds.clearFilesCheck, CheckBox.class).isChecked();
        options.clearCookies = getView(ViewIds.clearCookiesCheck, CheckBox.class).isChecked();
        options.clearFormData = getView(ViewIds.clearFormDataCheck, CheckBox.class).isChecked();
        options.clearWebStorage = getView(ViewIds.clearWebStorageCheck, CheckBox.class).isChecked();
        options.clearWebCache = getView(ViewIds.clearWebCacheCheck, CheckBox.class).isChecked();
        clearData(getContext(), options);
        Toast.makeText(getContext(), "clean finish", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.cleanDataActivity);
    }

    /**
     * Holder for six independent flags, each false until set.
     */
    public static class CleanDataOptions {
        public boolean clearHistory;
        public boolean clearFiles;
        public boolean clearCookies;
        public boolean clearFormData;
        public boolean clearWebStorage;
        public boolean clearWebCache;
    }

}
