/*
 * Lists the files in the app's files/offline folder, newest change first, and lets the caller pick
 * one. startActivity opens this screen through ActivityProxy and passes the chosen page's file URL
 * to the consumer only on an OK result. Each row carries a title (the name without a trailing
 * .mht), a time and the absolute path; a row tap returns its file URL in the "url" extra and
 * finishes, and the delete button removes the file and reloads the list.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

import app.activity.result.ActivityResultContract2;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.DateUtils;

/**
 * The pages saved under files/offline, newest first. One opened returns its file URL; one deleted
 * is removed from the disk.
 */
public final class OfflineListActivity extends ProxyActivity {

    private JListView offlineList;

    public static void startActivity(BaseActivity activity, Consumer<String> action) {
        activity.startForResult(new ActivityResultContract2<String>() {
            @Override
            public void onActivityResult(boolean isOk, String data) {
                if (isOk) {
                    action.accept(data);
                }
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("url");
            }

            @Override
            public Intent createIntent(Context context) {
                return ActivityProxy.createIntent(context, OfflineListActivity.class);
            }
        });
    }

    private void loadList() {
        offlineList.getAdapter().clear(false);
        File[] files = new File(getContext().getFilesDir(), "offline").listFiles();
        // listFiles gives null when the folder does not exist yet or cannot be read; an empty
        // array keeps the rest of the method on the empty-list path.
        if (files == null) files = new File[0];
        // Comparing b to a puts the later lastModified first: with times 200 and 100, the file at
        // 200 leads.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            JSONObject item = new JSONObject();
            // Only a trailing ".mht" is stripped: "news.mht" becomes "news", while "a.mht.txt"
            // stays as it is.
            item.put("title", file.getName().replaceAll("\\.mht$", ""));
            item.put("time", DateUtils.formatDate(file.lastModified(), "MM-dd HH:mm"));
            item.put("path", file.getAbsolutePath());
            offlineList.addItem(item, LayoutIds.offlineItemLayout, false);
        }
        offlineList.getAdapter().notifyDataSetChanged();
        // The empty view shows exactly when the folder held no files.
        getView(ViewIds.emptyView).setVisibility(files.length == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.offlineListLayout);
        offlineList = getView(ViewIds.listView, JListView.class);
        offlineList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("url", Uri.fromFile(new File(item.getString("path"))).toString());
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }

            @Override
            public void onViewClick(View view, JSONObject item, int position) {
                if (view.getId() == ViewIds.deleteButton) {
                    // The list is reloaded from disk afterwards, so it shows whatever files
                    // remain.
                    new File(item.getString("path")).delete();
                    loadList();
                }
            }
        });
        loadList();
    }
}
