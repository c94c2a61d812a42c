/*
 * Opens a bottom dialog for one host with its name, two checkboxes bound to that host's
 * SiteSetting flags and a list of its DomBlock rules. Each checkbox is set from the stored value
 * before its listener is attached, so the initial setChecked writes nothing back; later toggles
 * are saved at once. Tapping a rule deletes it by id and rebuilds the list from storage, so the
 * dialog always shows the rules that remain.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralrelor.entity.DomBlock;
import com.ralrelor.entity.SiteSetting;
import com.valretro.common.activity.BaseActivity;
import com.valretro.juicer.view.JListView;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.util.DialogHelper;

/**
 * A site's settings: whether it may open apps and tabs, and its element-hiding rules, one deleted
 * by a tap.
 */
public final class HostDialog {

    public static void show(BaseActivity activity, String host) {
        Dialog dialog = DialogHelper.createBottomDialog(activity, LayoutIds.dialogHost);
        View v = dialog.getWindow().getDecorView().getRootView();
        v.<TextView>findViewById(ViewIds.hostTitle).setText(host);

        CheckBox blockOpenApp = v.findViewById(ViewIds.blockOpenAppSwitch);
        blockOpenApp.setChecked(SiteSetting.canBlockOpenApp(host));
        blockOpenApp.setOnCheckedChangeListener((button, checked) -> SiteSetting.setBlockOpenApp(host, checked));
        CheckBox blockOpenTab = v.findViewById(ViewIds.blockOpenTabSwitch);
        blockOpenTab.setChecked(SiteSetting.canBlockOpenTab(host));
        blockOpenTab.setOnCheckedChangeListener((button, checked) -> SiteSetting.setBlockOpenTab(host, checked));

        JListView ruleList = v.findViewById(ViewIds.listView);
        ruleList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                // The id is read from the JSON copy made in loadRules, so the rule's id must
                // serialize under the key "id" or 0 is passed.
                DomBlock.deleteDomBlock(item.getLongValue("id"));
                loadRules(ruleList, host);
            }
        });
        loadRules(ruleList, host);
        v.findViewById(ViewIds.closeButton).setOnClickListener(view -> DialogHelper.dismissSafely(dialog));
        DialogHelper.showIfActive(dialog);
    }

    private static void loadRules(JListView ruleList, String host) {
        // The list is emptied and refilled, then notifyDataSetChanged runs once after the loop.
        ruleList.getAdapter().clear(false);
        for (DomBlock rule : DomBlock.getDomBlockList(host)) {
            // Each DomBlock becomes a JSONObject through a JSON string round trip, since the list
            // holds JSON items keyed by field name.
            ruleList.addItem(JSONObject.parseObject(JSONObject.toJSONString(rule)), LayoutIds.hostRuleItem, false);
        }
        ruleList.getAdapter().notifyDataSetChanged();
    }
}
