/*
 * Lists the stored search engines with a per-row menu to make one the default and, for rows with
 * canDelete set, to edit or delete it. The list is rebuilt from SearchEngine.getList on every
 * resume, so changes made in SearchEngineEditActivity appear on return.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JListView;
import com.ralrelor.entity.SearchEngine;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.DialogHelper;

// 搜索引擎列表
public final class SearchEngineListActivity extends ProxyActivity {

    private JListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_search_engine);
        listView = findViewById(ViewIds.listView);
        listView.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int index) {
                long id = data.getLongValue("id");
                int canDelete = data.getIntValue("canDelete");
                // Anchors the menu on the row's more button, although a tap anywhere on the row
                // opens it.
                DialogHelper.PopupMenuBuilder menu = DialogHelper.popupMenu(getActivity(), view.findViewById(ViewIds.moreButton));
                menu.addItem("Make Default", () -> {
                    SearchEngine.setCurrent(id);
                    loadEngines();
                });
                // Rows without a positive canDelete offer only Make Default.
                if (canDelete > 0) {
                    menu.addItem("Edit", () -> {
                        SearchEngineEditActivity.launch(getActivity(), id);
                    });
                    menu.addItem("Delete", () -> {
                        // Refuses to delete the engine flagged as current, so another engine must
                        // be made default first.
                        int isCurrent = data.getIntValue("isCurrent");
                        if (isCurrent > 0) {
                            Toast.makeText(getContext(), "this is current search engine", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        SearchEngine.delete(id);
                        loadEngines();
                    });
                }
                menu.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than only in onCreate picks up engines added or edited on the edit
        // screen.
        loadEngines();
    }

    private void loadEngines() {
        listView.getAdapter().clear(false);
        for (SearchEngine engine : SearchEngine.getList()) {
            // Round-trips the entity through fastjson to get a JSON row of its fields, then adds
            // the icon resource and a boolean isCurrent.
            JSONObject data = JSONObject.parseObject(JSONObject.toJSONString(engine));
            data.put("icon", engine.getIconRes());
            data.put("isCurrent", engine.isCurrent == 1);
            listView.addItem(data, LayoutIds.activity_search_engine_item, false);
        }
        listView.getAdapter().notifyDataSetChanged();
    }

    public void add(View view) {
        SearchEngineEditActivity.launch(getActivity(), 0L);
    }

    public static void launch(Context context) {
        Intent intent = ActivityProxy.createIntent(context, SearchEngineListActivity.class);
        context.startActivity(intent);
    }

}
