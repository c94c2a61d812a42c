/*
 * Shows the saved read-later entries and, when one is tapped, returns its URL to the screen that
 * opened this one. startActivity opens this screen through startForResult, with a contract that
 * reads the "url" extra and calls the given Consumer only on an OK result. loadList rebuilds the
 * whole list from ReadLater.getReadLaterList each time it runs: on create, after a confirmed
 * clear, and after a tapped entry turns out to have no URL. Tapping an entry deletes it first, so
 * opening a saved page also removes it from the list.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JListView;
import com.ralrelor.entity.ReadLater;

import java.util.function.Consumer;

import app.activity.result.ActivityResultContract2;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.DateUtils;
import app.util.DialogHelper;
import app.util.StringUtils;

public final class ReadLaterActivity extends ProxyActivity {

    private JListView readLaterList;

    /**
     * Each entry is turned into a JSONObject through fastjson so that its fields, plus an added
     * month-day hour:minute "time" field, can be given to the item layout. Items are added with
     * the false argument, and a single notifyDataSetChanged after the loop redraws the list once.
     */
    private void loadList() {
        readLaterList.getAdapter().clear(false);
        for (final ReadLater readLater : ReadLater.getReadLaterList()) {
            JSONObject object = JSONObject.parseObject(JSONObject.toJSONString(readLater));
            object.put("time", DateUtils.formatDate(readLater.createTime, "MM-dd HH:mm"));
            readLaterList.addItem(object, LayoutIds.readLaterItem, false);
        }

        readLaterList.getAdapter().notifyDataSetChanged();
    }

    private void onClearConfirmed(Boolean confirmed) {
        // On false nothing changes. On true the store is cleared before the reload, so the list
        // comes back empty.
        if (confirmed) {
            ReadLater.clearReadLater();
            loadList();
        }
    }

    public static void startActivity(BaseActivity activity, final Consumer<String> action) {
        activity.startForResult(new ActivityResultContract2<String>() {
            @Override
            public void onActivityResult(boolean isOk, String data) {
                // Only an OK result reaches action.
                if (isOk) {
                    action.accept(data);
                }
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                // Reads the "url" extra that the item click below puts into the result intent.
                return data.getStringExtra("url");
            }

            @Override
            public Intent createIntent(Context context) {
                return ActivityProxy.createIntent(context, ReadLaterActivity.class);
            }
        });
    }

    public void clear(View view) {
        // Nothing is removed here; onClearConfirmed does the clearing only when the user confirms.
        DialogHelper.showConfirm(getActivity(), "Clear all reading list?", (confirmed ) -> onClearConfirmed(confirmed));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.readLaterActivity);
        readLaterList = findViewById(ViewIds.listView);
        readLaterList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                // The entry is deleted even when it has no URL; in that case the screen stays open
                // and the list is reloaded without it.
                ReadLater.deleteReadLater(item.getLongValue("id"));

                String url = item.getString("url");
                if (!StringUtils.isEmpty(url)) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("url", url);
                    // This result goes back to the contract built in startActivity, whose
                    // parseResult reads the "url" extra.
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } else {
                    loadList();
                }
            }
        });

        loadList();
    }

}
