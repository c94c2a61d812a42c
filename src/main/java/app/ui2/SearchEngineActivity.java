/*
 * Shows the list of search engines fetched from the backend and returns the one the user taps as
 * JSON. startActivity registers a result contract whose callback gets the parsed object only on an
 * OK result. Tapping a row puts that row's whole JSON in the "data" extra and closes the screen.
 * The engine list loads without a progress dialog, with response caching on.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JListView;

import java.util.function.Consumer;

import app.activity.result.ActivityResultContract2;
import app.net.callback.RequestOptions;
import app.net.callback.ResponseCallback;
import app.signin.ProxyActivity;
import app.signin.SignInHelper;
import app.res2.LayoutIds;
import app.res2.ViewIds;

public final class SearchEngineActivity extends ProxyActivity {

    private JListView engineList;

    /**
     * The caller receives the row's full JSON object, with whatever fields the backend sent.
     */
    public static void startActivity(BaseActivity activity, Consumer<JSONObject> callback) {
        activity.startForResult(new ActivityResultContract2<JSONObject>() {

            @Override
            public Intent createIntent(Context ctx) {
                return ActivityProxy.createIntent(ctx, SearchEngineActivity.class);
            }

            @Override
            public JSONObject parseResult(int resultCode, Intent intent) {
                // Parses the JSON written in onItemClick; both sides must use the key "data".
                return JSON.parseObject(intent.getStringExtra("data"));
            }

            @Override
            public void onActivityResult(boolean ok, JSONObject result) {
                // A cancelled or back-pressed screen does not call the callback.
                if (ok) {
                    callback.accept(result);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_search_engine);
        engineList = findViewById(ViewIds.listView);
        engineList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                Intent intent = new Intent();
                // The whole row is serialised, so every field from the server response reaches the
                // caller.
                intent.putExtra("data", data.toJSONString());
                getActivity().setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        loadSearchEngines();
    }

    private void loadSearchEngines() {
        // No dialog is shown, and caching is enabled so a stored response can fill the list.
        RequestOptions options = new RequestOptions();
        options.showDialog = false;
        options.cacheEnabled = true;
        SignInHelper.signIn(getActivity(), "https://backend.example/ralrelor/core/searchEngineList/v1", null, options, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result, int flag) {
                engineList.getAdapter().clear(false);
                // Rows come from the "searchEngineArray" field of the response. The list is
                // cleared first, so a repeated callback replaces the rows instead of adding to
                // them.
                JSONArray engines = result.getJSONArray("searchEngineArray");
                engineList.addItems(engines, LayoutIds.item_search_engine, true);
            }
        });
    }
}
