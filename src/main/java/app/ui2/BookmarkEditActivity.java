/*
 * Shows one stored bookmark's settings and storage use, and lets the user change its mini-app
 * options, clear its cache or data, and pin it to the home screen. onCreate loads the bookmark
 * named by the "id" extra and finishes at once if there is none. Each switch writes its flag to
 * storage by bookmark id. The mini-app switch also rebinds the screen, because the other three
 * switches are enabled only while mini-app is on. The embedded WebView loads the bookmark URL so
 * that addToHome can use its favicon, title and current URL to build the shortcut icon.
 */
package app.ui2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.WebViewCallback;
import com.valretro.common.webview.WebViewOptions;
import com.ralrelor.component.LaunchParam;
import com.ralrelor.component.WelcomeActivity;
import com.ralrelor.entity.Bookmark;
import com.ralrelor.miniapp.MiniAppShortcutActivity;

import java.io.File;
import java.util.UUID;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.DialogHelper;
import app.util.FileUtils2;
import app.util.StringUtils;

/**
 * Activity behind the bookmark edit screen; `bookmark` holds the record last read by bindBookmark
 * and is re-read from storage whenever the screen is rebound.
 */
public final class BookmarkEditActivity extends ProxyActivity {

    private Switch miniAppSwitch;
    private Switch floatButtonSwitch;
    private Switch fullscreenSwitch;
    private Switch landscapeSwitch;
    private TextView dataSizeText;
    private TextView cacheSizeText;
    private TextView titleText;
    private TextView urlText;
    private Bookmark bookmark;
    private CommonWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives id 0, and the bookmark is null when no record matches, so the
        // activity closes before any view is used.
        bookmark = Bookmark.getBookmark(getIntent().getLongExtra("id", 0));
        if (bookmark == null) {
            finish();
            return;
        }
        setContentView(LayoutIds.activity_bookmark_edit);
        webView = getView(ViewIds.webView, CommonWebView.class);
        miniAppSwitch = getView(ViewIds.miniAppSwitch, Switch.class);
        fullscreenSwitch = getView(ViewIds.fullscreenSwitch, Switch.class);
        landscapeSwitch = getView(ViewIds.landscapeSwitch, Switch.class);
        floatButtonSwitch = getView(ViewIds.floatButtonSwitch, Switch.class);
        dataSizeText = getView(ViewIds.dataSizeText, TextView.class);
        cacheSizeText = getView(ViewIds.cacheSizeText, TextView.class);
        titleText = getView(ViewIds.bookmarkTitleText, TextView.class);
        urlText = getView(ViewIds.bookmarkUrlText, TextView.class);
        // Binding happens before the listeners are attached, so the initial setChecked calls do
        // not write the stored values back through the update methods.
        bindBookmark();
        miniAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each update goes to storage by id rather than into the `bookmark` object;
                // refreshFromSwitch then re-reads it so the dependent switches' enabled state
                // follows the new value.
                Bookmark.updateMiniApp(bookmark.getId(), isChecked);
                refreshFromSwitch();
            }
        });
        fullscreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Bookmark.updateFullscreen(bookmark.getId(), isChecked);
            }
        });
        landscapeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Bookmark.updateLandscape(bookmark.getId(), isChecked);
            }
        });
        floatButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Bookmark.updateShowFloatButton(bookmark.getId(), isChecked);
            }
        });
        webView.setup(new WebViewOptions(), new WebViewCallback(webView) {
            @Override
            public void onGoBack() {

            }

            @Override
            public void loadRequestUrl(WebResourceRequest request) {
                String url = request.getUrl().toString();
                webView.loadUrl(url);
            }

            @Override
            public void onClose() {

            }
        });
        webView.loadUrl(bookmark.url);
    }

    private void refreshFromSwitch() {
        bindBookmark();
    }

    private void bindBookmark() {
        // The updates are written by id and never into this object, so it is fetched again;
        // without this the flags shown could be stale.
        bookmark = Bookmark.getBookmark(bookmark.getId());
        titleText.setText(bookmark.title);
        urlText.setText(bookmark.url);
        miniAppSwitch.setChecked(bookmark.miniapp == 1);
        fullscreenSwitch.setChecked(bookmark.fullscreen == 1);
        landscapeSwitch.setChecked(bookmark.landscape == 1);
        floatButtonSwitch.setChecked(bookmark.showFloatButton == 1);

        // Fullscreen, landscape and float-button only apply to mini-apps, so they are greyed out
        // unless miniapp is 1; their checked state is still shown.
        fullscreenSwitch.setEnabled(bookmark.miniapp == 1);
        landscapeSwitch.setEnabled(bookmark.miniapp == 1);
        floatButtonSwitch.setEnabled(bookmark.miniapp == 1);

        // A null or absent directory is shown as "0B" instead of being measured.
        File dataDir = bookmark.getDataDir(getContext());
        if (dataDir != null && dataDir.exists()) {
            long size = FileUtils2.folderSize(dataDir);
            dataSizeText.setText(StringUtils.formatSize(size));
        } else {
            dataSizeText.setText("0B");
        }
        File cacheDir = bookmark.getCacheDir(getContext());
        if (cacheDir != null && cacheDir.exists()) {
            long size = FileUtils2.folderSize(cacheDir);
            cacheSizeText.setText(StringUtils.formatSize(size));
        } else {
            cacheSizeText.setText("0B");
        }
    }

    /**
     * Builds a 256 px icon from the favicon, or a coloured letter tile when there is none, then
     * asks the launcher to pin a shortcut that reopens this bookmark.
     */
    public void addToHome(View v) {
        Bitmap iconBmp = webView.getFavicon();
        Icon icon;
        // Favicons narrower than 32 px are treated as missing, so the letter tile is used instead
        // of scaling up a tiny image.
        if (iconBmp != null && iconBmp.getWidth() >= 32) {
            int width = 256;
            Bitmap newbmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            newbmp.eraseColor(Color.WHITE);
            // The shorter side, so a favicon wider than tall still gives a square crop.
            int iconBmpWidth = Math.min(iconBmp.getWidth(), iconBmp.getHeight());
            // The icon fills 70% of the tile: 256 × 0.7 = 179.2, truncated to 179. A 64×48 favicon
            // gives a side of 48 and a scale of 179/48 ≈ 3.73.
            int areaWidth = (int) (width * 0.7f);
            Matrix m = new Matrix();
            float sx = (float) areaWidth / iconBmpWidth;
            m.postScale(sx == 0 ? 1f : sx, sx == 0 ? 1f : sx);
            // The source is cropped to a square of that side, from its top-left corner.
            Bitmap scaledIcon = Bitmap.createBitmap(iconBmp, 0, 0, iconBmpWidth, iconBmpWidth, m, false);
            // Centres the scaled icon on the white tile; for a 179 px icon the offset is (256 −
            // 179) / 2 = 38 on both axes.
            int interval = (width - scaledIcon.getWidth()) / 2;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setDither(true);
            Canvas canvas = new Canvas(newbmp);
            canvas.drawBitmap(scaledIcon, interval, interval, paint);
            canvas.save();
            canvas.restore();
            icon = Icon.createWithBitmap(newbmp);
        } else {
            // When there is no usable favicon, the tile colour is picked from these eight by URL
            // length.
            String[] colors = {
                    "#00bcd4",// 蓝绿色
                    "#64b5f6",// 淡蓝色
                    "#e91e63",// 粉红色
                    "#d32f2f",// 深红色
                    "#ff5722",// 橙红色
                    "#0d47a1",// 深蓝色
                    "#607d8b",// 深灰色
                    "#00b8d4",// 淡蓝绿色
            };
            String title = webView.getTitle();
            try {
                Uri uri = Uri.parse(webView.getUrl());
                String host = uri.getHost();
                String[] parts = host.split("\\.");
                title = parts.length > 2 ? parts[1] : parts[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            String letter = "";
            // A blank title falls back to "A", so charAt(0) always has a character to read.
            if (StringUtils.isEmpty(title) || StringUtils.isEmpty(title.trim())) {
                title = "A";
            }
            letter += (title.toUpperCase().charAt(0));
            Bitmap newbmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            // The colour index is the URL length modulo 8; a 19-character URL gives index 3.
            newbmp.eraseColor(Color.parseColor(colors[webView.getUrl().length() % 8]));
            Paint textPaint = new Paint();

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeWidth(8);//设置画笔宽度
            textPaint.setTextSize(120);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);

            RectF textRect = new RectF(0, 0, 256, 256);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float top = fontMetrics.top;//为基线到字体上边框的距离
            float bottom = fontMetrics.bottom;//为基线到字体下边框的距离
            // Centres the glyph vertically. The baseline is placed at the tile centre (128) plus
            // half the font height (bottom − top), minus the descent (bottom).
            float baseLineY = textRect.centerY() + ((bottom - top) / 2 - bottom);

            Canvas canvas = new Canvas(newbmp);
            canvas.drawText(letter, textRect.centerX(), baseLineY, textPaint);
            icon = Icon.createWithBitmap(newbmp);
        }

        ShortcutManager shortcutManager = (ShortcutManager) getContext().getSystemService(Context.SHORTCUT_SERVICE);
        // When the launcher cannot pin shortcuts, the method returns without a message and the
        // icon built above is dropped.
        if (!shortcutManager.isRequestPinShortcutSupported()) {
            return;
        }

        Intent intent;
        // A plain bookmark opens its URL through WelcomeActivity. A mini-app opens
        // MiniAppShortcutActivity, which receives only the bookmark id.
        if (bookmark.miniapp == 0) {
            intent = new Intent(getContext(), WelcomeActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("LaunchParam", LaunchParam.getOpenUrl(bookmark.url, false));
        } else {
            intent = new Intent(getContext(), MiniAppShortcutActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("bookmarkId", bookmark.getId().longValue());
        }
        // A random id with the dashes removed gives each pin request its own shortcut, so pinning
        // the same bookmark twice creates two shortcuts.
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getContext(), UUID.randomUUID().toString().replace("-", ""));
        builder.setShortLabel(bookmark.title);
        builder.setIcon(icon);
        builder.setIntent(intent);
        ShortcutInfo shortcut = builder.build();

        // The launcher sends this broadcast through the IntentSender once the shortcut is actually
        // pinned.
        Intent result = shortcutManager.createShortcutResultIntent(shortcut);
        PendingIntent backIntent = PendingIntent.getBroadcast(getContext(), 0, result, PendingIntent.FLAG_IMMUTABLE);

        shortcutManager.requestPinShortcut(shortcut, backIntent.getIntentSender());
    }

    /**
     * Starts the edit screen through the proxy intent; the id is what onCreate reads with
     * getLongExtra("id").
     */
    public static void launch(Context ctx, long bookmarkId) {
        Intent intent = ActivityProxy.createIntent(ctx, BookmarkEditActivity.class);
        intent.putExtra("id", bookmarkId);
        ctx.startActivity(intent);
    }

    public void clearCache(View v) {
        DialogHelper.showConfirm(getActivity(), "Clear all cache?", ok -> onClearCacheConfirmed(ok));
    }

    /**
     * The directory is deleted and the sizes rebound only if it exists. The success toast is shown
     * either way.
     */
    private void onClearCacheConfirmed(Boolean ok) {
        if (ok) {
            File cacheDir = bookmark.getCacheDir(getContext());
            if (cacheDir != null && cacheDir.exists()) {
                FileUtils2.deleteRecursively(cacheDir);
                bindBookmark();
            }
            Toast.makeText(getContext(), "clear success", Toast.LENGTH_SHORT).show();
        }
    }

    public void clearData(View v) {
        DialogHelper.showConfirm(getActivity(), "Clear all data?", ok -> onClearDataConfirmed(ok));
    }

    /**
     * Same flow as the cache clear, but it removes the bookmark's data directory.
     */
    private void onClearDataConfirmed(Boolean ok) {
        if (ok) {
            File dataDir = bookmark.getDataDir(getContext());
            if (dataDir != null && dataDir.exists()) {
                FileUtils2.deleteRecursively(dataDir);
                bindBookmark();
            }
            Toast.makeText(getContext(), "clear success", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed with the activity; the field is nulled afterwards so the view
        // is not used after destruction. It is null when onCreate found no bookmark.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
