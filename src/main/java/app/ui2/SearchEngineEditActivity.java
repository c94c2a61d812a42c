/*
 * Edits one search engine: a positive id extra prefills the form and later updates that entry,
 * while an id of 0 adds a new one. The name and URL can also be filled from a picker screen before
 * saving.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valretro.common.proxy.ActivityProxy;
import com.ralrelor.entity.SearchEngine;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.StringUtils;

public final class SearchEngineEditActivity extends ProxyActivity {

    private EditText nameInput;
    private EditText urlInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_search_engine_edit);
        nameInput = findViewById(ViewIds.titleView1);
        urlInput = findViewById(ViewIds.groupLink);
        long id = getIntent().getLongExtra("id", 0L);
        // An id of 0 means a new engine; an unknown id leaves the fields empty, but save still
        // calls update with that id.
        if (id > 0) {
            SearchEngine engine = SearchEngine.get(id);
            if (engine != null) {
                nameInput.setText(engine.title);
                urlInput.setText(engine.url);
            }
        }
    }

    public void save(View view) {
        String name = nameInput.getText().toString().trim();
        String url = urlInput.getText().toString().trim();
        // Both fields are trimmed first, so input made only of spaces counts as empty.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), "not null", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reads the same extra as onCreate to choose between update and add.
        long id = getIntent().getLongExtra("id", 0L);
        if (id > 0) {
            SearchEngine.update(id, name, url);
        } else {
            SearchEngine.add(name, url, true);
        }
        Toast.makeText(getContext(), "save success", Toast.LENGTH_SHORT).show();
        finish();
    }

    public static void launch(Context context, long id) {
        Intent intent = ActivityProxy.createIntent(context, SearchEngineEditActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    /**
     * The picker callback overwrites both fields, but nothing is stored until save runs.
     */
    public void searchEngineList(View view) {
        SearchEngineActivity.startActivity(getActivity(), engineData -> {
            nameInput.setText(engineData.getString("name"));
            urlInput.setText(engineData.getString("url"));
        });
    }
}
