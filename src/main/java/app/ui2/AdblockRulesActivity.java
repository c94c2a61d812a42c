/*
 * Shows the ad-block rules the user has added, rebuilt from AdblockRule.getUserRules each time the
 * list changes. onCreate binds the list and its click listener, then calls loadRules to fill it.
 * Sorting, deleting one rule and clearing all rules each change the stored rules or sortOrder and
 * then call loadRules again, so the screen always shows a fresh query. Tapping a row shows the
 * rule, title and page in an alert, and the default-rules button opens AdblockRulesActivity2.
 */
package app.ui2;

import app.signin.ProxyActivity;
import app.util.DialogHelper;
import app.util.StringUtils;
import app.util.UriUtil;
import app.res2.LayoutIds;
import app.res2.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JListView;
import com.ralrelor.entity.AdblockRule;

public final class AdblockRulesActivity extends ProxyActivity {
    private JListView ruleList;
    // 1: name ascending, 2: date descending
    private int sortOrder = AdblockRule.Sort_Date_Desc;

    /**
     * Static helper that only runs loadRules on the given instance; the delete listener in
     * onCreate calls it with AdblockRulesActivity.this.
     */
    static void reload(AdblockRulesActivity self) {
        self.loadRules();
    }

    /**
     * Empties the list, then builds one JSON item per stored rule in the order sortOrder gives and
     * adds them all in a single call; the rule texts are also written to the debug log, one per
     * line.
     */
    private void loadRules() {
        ruleList.getAdapter().clear(false);
        StringBuilder log = new StringBuilder();
        JSONArray items = new JSONArray();
        for (AdblockRule rule : AdblockRule.getUserRules(sortOrder)) {
            JSONObject item = new JSONObject();
            item.put("id", rule.getId());
            String domain = UriUtil.parseUri(rule.pageUrl).getHost();
            domain = "add from " + domain;
            item.put("domain", domain);
            item.put("pageUrl", rule.pageUrl);
            // A title that equals the page URL adds nothing, so "unknown" is shown instead.
            item.put("pageTitle", StringUtils.equalsNullable(rule.pageTitle, rule.pageUrl) ? "unknown" : rule.pageTitle);
            item.put("rule", rule.rule);
            items.add(item);
            log.append(rule.rule).append("\n");
        }
        ruleList.addItems(items, LayoutIds.ruleItemLayout, true);
        Log.d("aa", log.toString());
    }

    public static void launch(Context context) {
        context.startActivity(ActivityProxy.createIntent(context, AdblockRulesActivity.class));
    }

    public void clearAll(View view) {
        // The lambda receives the dialog's answer, and confirmClearAll deletes nothing unless the
        // user confirmed.
        DialogHelper.showConfirm(getActivity(), "Delete all block rules?", confirmed -> confirmClearAll(confirmed));
    }

    private void confirmClearAll(Boolean confirmed) {
        if (confirmed) {
            AdblockRule.clearUserRule(getContext());
            loadRules();
        }
    }

    public void defaultRules(View view) {
        AdblockRulesActivity2.launch(getActivity());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.adblockRulesLayout);
        ruleList = getView(ViewIds.listView, JListView.class);
        ruleList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                String rule = data.getString("rule");
                String pageTitle = data.getString("pageTitle");
                String pageUrl = data.getString("pageUrl");
                DialogHelper.showAlert(getActivity(), "Rule\n" + rule + "\n\nTitle\n" + pageTitle + "\n\nPage\n" + pageUrl);
            }

            @Override
            public void onViewClick(View view, JSONObject data, int position) {
                if (view.getId() == ViewIds.deleteButton) {
                    DialogHelper.showConfirm(getActivity(), "Delete this rule?", confirmed -> {
                        if (confirmed) {
                            // The id that loadRules put into each item is what identifies the rule
                            // to delete here.
                            AdblockRule.deleteUserRule(getContext(), data.getLongValue("id"));
                            reload(AdblockRulesActivity.this);
                        }
                    });
                }
            }
        });
        loadRules();
    }

    public void sort(View view) {
        DialogHelper.PopupMenuBuilder menu = DialogHelper.popupMenu(getActivity(), view);
        menu.addItem("Name Ascending", () -> sortByName());
        menu.addItem("Date Descending", () -> sortByDate());
        menu.show();
    }

    private void sortByName() {
        // sortOrder is passed to getUserRules; 1 sorts by name ascending, 2 by date descending.
        sortOrder = AdblockRule.Sort_Rule_Asc;
        loadRules();
    }

    private void sortByDate() {
        sortOrder = AdblockRule.Sort_Date_Desc;
        loadRules();
    }
}
