package com.ralrelor.miniapp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrelor.entity.Bookmark;
import com.valretro.common.activity.CommonWebActivity;

/**
 * What a mini app's home-screen shortcut opens (extra "bookmarkId", see BookmarkEditActivity):
 * the bookmark's page on its own, fullscreen, landscape and with a float button as the
 * bookmark's mini-app options say.
 */
public class MiniAppShortcutActivity extends CommonWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing extra reads as 0.
        Bookmark bookmark = Bookmark.getBookmark(getIntent().getLongExtra("bookmarkId", 0));
        if (bookmark == null) {
            // The bookmark was deleted after the shortcut was pinned.
            getIntent().putExtra("url", "about:blank");
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        MiniAppInfo info = Bookmark.getMiniAppInfo(bookmark.getId());
        // Window flag and orientation are set before super.onCreate builds the screen.
        if (info.fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (info.landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Must be in the intent before super.onCreate, which reads "url" in both branches.
        getIntent().putExtra("url", bookmark.url);
        super.onCreate(savedInstanceState);
        setTitle(info.title);
        if (info.showFloatButton) {
            // The float button closes the mini app.
            TextView closeButton = new TextView(this);
            closeButton.setText("Close");
            closeButton.setTextColor(0xffffffff);
            closeButton.setBackgroundColor(0xcc424242);
            // Padding and margins are raw pixels, so the button's size varies with screen density.
            closeButton.setPadding(32, 16, 32, 16);
            closeButton.setOnClickListener(v -> finish());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
            params.setMargins(0, 0, 48, 160);
            // Added over the existing content, at the bottom right corner.
            addContentView(closeButton, params);
        }
    }
}
