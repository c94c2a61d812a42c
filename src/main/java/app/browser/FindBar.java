/*
 * Puts an in-page search panel over a CommonWebView. Each edit in the input starts a new
 * asynchronous find over the page. The web view's find listener writes the current match and the
 * match total into the counter. The prev and next buttons step through the matches. The close
 * button posts removal of the panel and detaches the find listener, so later results no longer
 * reach this counter.
 */
package app.browser;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valretro.common.webview.CommonWebView;

import app.res2.IconRes;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.util.DisplayUtils;
import app.util.ViewRemover;

public class FindBar extends FrameLayout {

    private EditText searchInput;
    private TextView resultCount;

    public FindBar(final CommonWebView webView) {
        super(webView.getContext());
        // In the layout editor the constructor stops here, so the fields stay null and no
        // listeners are attached.
        if (isInEditMode()) return;

        // Inflated with a null root, so layout params on the layout's root element are not
        // applied; the frame gives the child its own defaults in addView.
        View findBarView = LayoutInflater.from(getContext()).inflate(LayoutIds.findBarLayout, null);
        addView(findBarView);

        resultCount = findBarView.findViewById(ViewIds.findResultCount);

        searchInput = findBarView.findViewById(ViewIds.findInput);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = searchInput.getText().toString();

                // Every keystroke restarts the search, so the counter reflects only the latest
                // query.
                webView.findAllAsync(text);
            }
        });
        // A WebView holds one find listener, so this replaces any listener set earlier on the same
        // web view.
        webView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {

                // activeMatchOrdinal is zero-based: the second of five matches shows "2 / 5", and
                // no matches shows "0 / 0".
                resultCount.setText((numberOfMatches == 0 ? 0 : activeMatchOrdinal + 1) + " / " + numberOfMatches);
            }
        });

        setElevation(DisplayUtils.dpToPx(getContext(), 10.0f));

        setBackgroundResource(IconRes.panelBackground);

        //拦截触摸事件
        setClickable(true);

        findBarView.findViewById(ViewIds.findPrevButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // false steps backward to the previous match; the listener above then updates the
                // counter.
                webView.findNext(false);
            }
        });
        findBarView.findViewById(ViewIds.findNextButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.findNext(true);
            }
        });

        findBarView.findViewById(ViewIds.closeButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal is posted, so the panel leaves its parent later, while the find listener
                // is cleared at once.
                ViewRemover.postRemoveView((ViewGroup) getParent(), FindBar.this, null);
                webView.setFindListener(null);
            }
        });
    }
}
