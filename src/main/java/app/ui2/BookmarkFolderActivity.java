/*
 * Lets the user pick a folder for a new bookmark and save it there. The title and URL come from
 * the launch extras into editable fields. The list starts with a root row "/" with id 0, followed
 * by the stored folders. Tapping a row saves the bookmark under that row's id and closes the
 * screen. addFolder asks for a name, stores a folder and rebuilds the list.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JListView;
import com.ralrelor.entity.Bookmark;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.DialogHelper;
import app.util.StringUtils;

public final class BookmarkFolderActivity extends ProxyActivity {

    private EditText titleInput;
    private EditText urlInput;
    private JListView folderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_bookmark_folder);
        titleInput = getView(ViewIds.titleInput, EditText.class);
        urlInput = getView(ViewIds.urlText, EditText.class);
        folderList = getView(ViewIds.listView, JListView.class);
        titleInput.setText(getIntent().getStringExtra("title"));
        urlInput.setText(getIntent().getStringExtra("url"));
        folderList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                String title = titleInput.getText().toString();
                String url = urlInput.getText().toString();
                // The tap is ignored without a message while either field is empty, and the screen
                // stays open.
                if (StringUtils.isEmpty(title) || StringUtils.isEmpty(url)) {
                    return;
                }
                // The folder id comes from the row's "id" field; the root row gives 0.
                Bookmark.addBookmark(title, url, data.getLongValue("id"));
                Toast.makeText(getContext(), "add to " + data.getString("title"), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        loadFolders();
    }

    /**
     * Clears the list and adds the root row, then one row per folder. notifyDataSetChanged is
     * called once at the end.
     */
    private void loadFolders() {
        folderList.getAdapter().clear(false);
        JSONObject root = new JSONObject();
        root.put("id", 0);
        root.put("title", "/");
        folderList.addItem(root, LayoutIds.item_bookmark_folder, false);
        for (Bookmark item : Bookmark.getFolderList()) {
            // Serialising the Bookmark and parsing it back gives a JSONObject whose "id" and
            // "title" fields are what onItemClick reads.
            JSONObject entry = JSON.parseObject(JSON.toJSONString(item));
            folderList.addItem(entry, LayoutIds.item_bookmark_folder, false);
        }
        folderList.getAdapter().notifyDataSetChanged();
    }

    public void addFolder(View v) {
        DialogHelper.showTextInput(getActivity(), "input folder name", "", new DialogHelper.TextInputCallback() {
            @Override
            public void onResult(boolean ok, String text) {
                if (ok) {
                    // The name is passed on exactly as typed; this code does not check it for
                    // emptiness or duplicates.
                    Bookmark.addFolder(text);
                    refreshFolders();
                }
            }
        });
    }

    private void refreshFolders() {
        loadFolders();
    }

    /**
     * The title and URL extras fill the two input fields in onCreate.
     */
    public static void launch(Context ctx, String title, String url) {
        Intent intent = ActivityProxy.createIntent(ctx, BookmarkFolderActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        ctx.startActivity(intent);
    }
}
