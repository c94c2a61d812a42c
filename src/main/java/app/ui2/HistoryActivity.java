/*
 * Shows browsing history grouped by day, filters it by keyword and returns the chosen URL to the
 * caller. startActivity registers a result contract. Tapping an entry sets RESULT_OK with a "url"
 * extra and closes the screen, and the caller's callback runs only on that result. loadHistory
 * queries up to 500 entries on a background task and rebuilds the list with a date header wherever
 * the day changes. The search action, the per-row menu and clear all end by reloading.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JListView;
import com.ralrelor.entity.History;

import java.util.List;
import java.util.function.Consumer;

import app.activity.result.ActivityResultContract2;
import app.signin.ProxyActivity;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.util.DateUtils;
import app.util.DialogHelper;
import app.util.KeyboardUtils;
import app.util.StringUtils;
import app.util.TaskRunner;

public final class HistoryActivity extends ProxyActivity {

    private EditText searchInput;
    private JListView historyList;

    public static void startActivity(BaseActivity activity, Consumer<String> callback) {
        // The callback gets the URL only when the result is OK; backing out leaves it uncalled.
        activity.startForResult(new ActivityResultContract2<String>() {

            @Override
            public Intent createIntent(Context ctx) {
                return ActivityProxy.createIntent(ctx, HistoryActivity.class);
            }

            @Override
            public String parseResult(int resultCode, Intent intent) {
                // Reads the extra set in onItemClick; the key "url" must match on both sides.
                return intent.getStringExtra("url");
            }

            @Override
            public void onActivityResult(boolean ok, String result) {
                if (ok) {
                    callback.accept(result);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_history);
        searchInput = findViewById(ViewIds.searchInput);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other editor actions return false and get
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtils.hideKeyboard(getActivity(), new KeyboardUtils.KeyboardCallback() {
                        @Override
                        public void onDone() {
                            // Reload runs after the keyboard has been hidden, so the loading
                            // dialog is not shown under it.
                            reloadHistory();
                        }
                    });
                    return true;
                }
                return false;
            }
        });
        historyList = findViewById(ViewIds.listView);
        historyList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                String url = data.getString("url");
                // Date header rows carry only "title", so taps on them find no URL and are
                // ignored.
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("url", url);
                getActivity().setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onViewClick(View view, JSONObject data, int position) {
                // Only the row's more button opens the menu; other clickable views in the row do
                // nothing.
                if (view.getId() == ViewIds.moreButton) {
                    DialogHelper.PopupMenuBuilder builder = DialogHelper.popupMenu(getActivity(), view);
                    builder.addItem("More from this Site", () -> searchSite(data));
                    builder.addItem("Send to", () -> sendTo(data));
                    builder.addItem("Delete this History", () -> deleteEntry(data));
                    builder.show();
                }
            }

            private void searchSite(JSONObject data) {
                String url = data.getString("url");
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                Uri uri = Uri.parse(url);
                searchInput.setText(uri.getHost());
                reloadHistory();
            }

            private void sendTo(JSONObject data) {
                String url = data.getString("url");
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                LinkOpener.open(getActivity(), url);
            }

            private void deleteEntry(JSONObject data) {
                // Deletes by the row's stored id, then reloads so the list and its date headers
                // are rebuilt.
                History.delete(data.getLongValue("id"));
                reloadHistory();
            }
        });
        loadHistory();
    }

    private void reloadHistory() {
        loadHistory();
    }

    private void loadHistory() {
        TaskRunner.TaskOptions options = new TaskRunner.TaskOptions();
        options.showDialog = true;
        TaskRunner.execute(getActivity(), options, new TaskRunner.TaskCallback() {
            @Override
            public Object doInBackground(TaskRunner.LoadingTask task) {
                // At most 500 entries are fetched. A trimmed empty keyword is passed as is.
                int limit = 500;
                String keyword = searchInput.getText().toString().trim();
                return History.getHistory(limit, keyword);
            }

            @Override
            public void onFinished(Object data) {
                historyList.getAdapter().clear(false);
                // A header is added whenever an entry's day differs from the previous one. Two
                // entries on the same day give one header followed by two rows, so grouping relies
                // on the result order.
                String lastDate = null;
                for (History item : (List<History>) data) {
                    String date = DateUtils.formatDate(item.time, "yyyy-MM-dd");
                    if (!date.equals(lastDate)) {
                        JSONObject dateItem = new JSONObject();
                        dateItem.put("title", date);
                        historyList.addItem(dateItem, LayoutIds.item_history_date, false);
                        lastDate = date;
                    }
                    JSONObject entry = JSON.parseObject(JSON.toJSONString(item));
                    // The "time" field is replaced with an HH:mm string for display; the day
                    // itself appears only in the header.
                    entry.put("time", DateUtils.formatDate(item.time, "HH:mm"));
                    historyList.addItem(entry, LayoutIds.item_history, false);
                }
                historyList.getAdapter().notifyDataSetChanged();
            }
        });
    }

    public void clear(View v) {
        // After confirmation, every entry is deleted and the now-empty list is reloaded.
        DialogHelper.showConfirm(getActivity(), "Sure to delete all history?", res -> {
            if (res) {
                History.clear();
                loadHistory();
            }
        });
    }
}
