package ui;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralrelor.entity.SearchEngine;
import com.valretro.common.activity.BaseActivity;

import java.util.function.Consumer;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.util.DialogHelper;
import app.util.StringUtils;

/**
 * The address box: an address is handed on as it is, any other text as a search of the current
 * search engine, and an empty entry closes the box with nothing handed on.
 */
public final class UrlInputDialog {

    public static void show(BaseActivity activity, String initialUrl, boolean incognito, Consumer<String> callback) {
        Dialog dialog = DialogHelper.createBottomDialog(activity, LayoutIds.dialogUrlInput);
        // Views are looked up from the dialog window, because the layout belongs to the dialog and
        // not to the activity.
        View v = dialog.getWindow().getDecorView().getRootView();
        EditText input = v.findViewById(ViewIds.urlInput);
        // Only the label depends on incognito; the entry is handled the same either way.
        v.findViewById(ViewIds.incognitoLabel).setVisibility(incognito ? View.VISIBLE : View.GONE);
        // The home page's own address is not worth editing, so the box starts empty there.
        if (!StringUtils.isEmpty(initialUrl) && !initialUrl.startsWith("ralrelor://")) {
            input.setText(initialUrl);
        }
        // The box closes before the text is converted, so a blank entry still closes it and hands
        // nothing on.
        Runnable submit = () -> {
            DialogHelper.dismissSafely(dialog);
            String url = toUrl(input.getText().toString());
            if (url != null) {
                callback.accept(url);
            }
        };
        input.setOnEditorActionListener((view, actionId, event) -> {
            // Returning false leaves other editor actions to the default handling; returning true
            // consumes GO.
            if (actionId != EditorInfo.IME_ACTION_GO) return false;
            submit.run();
            return true;
        });
        v.findViewById(ViewIds.confirmButton).setOnClickListener(view -> submit.run());
        // Cancel closes the box without calling the callback.
        v.findViewById(ViewIds.cancelButton).setOnClickListener(view -> DialogHelper.dismissSafely(dialog));
        DialogHelper.showIfActive(dialog);
    }

    /**
     * "https://a.b/c" and "ralrelor://tab/home" stay, "a.b/c" becomes "http://a.b/c", and words
     * become the search address; blank text gives null.
     */
    static String toUrl(String text) {
        String s = text.trim();
        if (s.isEmpty()) return null;
        // Any scheme passes unchanged, not only http and https.
        if (s.contains("://")) return s;
        // One word with a dot that is neither first nor last counts as a host. ".b", "a." and "a
        // b.c" do not count and go to search.
        if (!s.contains(" ") && s.indexOf('.') > 0 && !s.endsWith(".")) return "http://" + s;
        // Everything else goes to the current search engine, including "localhost", which has no
        // dot.
        return SearchEngine.getCurrent().getSearchUrl(s);
    }
}
