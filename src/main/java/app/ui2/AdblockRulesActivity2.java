/*
 * Lists the common adblock rules. On create, the rule text is loaded on a background task. When
 * the task finishes, the text is split into lines, blank lines and lines starting with "#" are
 * dropped, and each remaining line becomes a row whose "url" field holds the line. These rows then
 * replace whatever the list held before.
 */
package app.ui2;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.StringUtils;
import app.util.TaskRunner;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JListView;
import com.ralrelor.entity.AdblockRule;

public final class AdblockRulesActivity2 extends ProxyActivity {
    private JListView ruleList;

    public static void launch(Context context) {
        context.startActivity(ActivityProxy.createIntent(context, AdblockRulesActivity2.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityAdblockRules);
        this.ruleList = getView(ViewIds.listView, JListView.class);
        // TaskRunner calls doInBackground off the UI thread, and its return value is handed to
        // onFinished, which is where the views are touched.
        TaskRunner.execute(getActivity(), new TaskRunner.TaskCallback() {
            public Object doInBackground(TaskRunner.LoadingTask loadingTask) {
                return AdblockRule.getCommonRules(AdblockRulesActivity2.this.getContext());
            }

            public void onFinished(Object result) {
                // The result must be a non-null String, because split dereferences it.
                String rules = (String) result;
                JSONArray rows = new JSONArray();
                // The text "a.com\n\n# note\nb.com" yields two rows, a.com and b.com. The empty
                // line and the "#" line are skipped.
                for (String line : rules.split("\n")) {
                    if (!StringUtils.isEmpty(line) && !line.startsWith("#")) {
                        JSONObject row = new JSONObject();
                        row.put("url", line);
                        rows.add(row);
                    }
                }
                // The list is cleared before adding, so a repeated load replaces the rows instead
                // of appending duplicates.
                AdblockRulesActivity2.this.ruleList.getAdapter().clear(false);
                AdblockRulesActivity2.this.ruleList.addItems(rows, LayoutIds.itemAdblockRule, true);
            }
        });
    }
}
