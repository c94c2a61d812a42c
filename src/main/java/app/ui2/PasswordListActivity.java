/*
 * Lists saved passwords, one row per Password, with each Password turned into a JSONObject by a
 * fastjson round trip. A long press asks to delete that entry by its "site" field, and the clear
 * button asks to delete them all. After either deletion is confirmed, the list is reloaded from
 * Password.getPasswordList.
 */
package app.ui2;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.DialogHelper;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JListView;
import com.ralrelor.entity.Password;

public final class PasswordListActivity extends ProxyActivity {
    private JListView passwordList;

    /**
     * Static bridge used by the list listener to reload.
     */
    static void reloadPasswords(final PasswordListActivity activity) {
        activity.loadPasswords();
    }

    /**
     * The list is cleared, rows are added without notifying, and one notifyDataSetChanged is
     * issued at the end.
     */
    private void loadPasswords() {
        passwordList.getAdapter().clear(false);
        for (Password password : Password.getPasswordList()) {
            // Serializing and then parsing gives a JSONObject keyed by Password's bean properties,
            // and deleteEntry reads "site" from it.
            passwordList.addItem(JSON.parseObject(JSON.toJSONString(password)), LayoutIds.itemPassword, false);
        }
        passwordList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Expects a non-null Boolean from the dialog, since unboxing null would throw. Nothing happens
     * unless the user confirms.
     */
    private void confirmClearAll(Boolean confirmed) {
        if (confirmed.booleanValue()) {
            Password.clear();
            loadPasswords();
        }
    }

    public static void launch(Context context) {
        context.startActivity(ActivityProxy.createIntent(context, PasswordListActivity.class));
    }

    public void clear(View view) {
        DialogHelper.showConfirm(getActivity(), "Delete all passwords?", confirmed -> confirmClearAll(confirmed));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityPasswordList);
        passwordList = findViewById(ViewIds.listView);
        passwordList.setOnListClickListener(new JListView.ListClickListener() {
            private void deleteEntry(JSONObject item, Boolean confirmed) {
                if (confirmed.booleanValue()) {
                    Password.deletePassword(item.getString("site"));
                    PasswordListActivity.reloadPasswords(PasswordListActivity.this);
                }
            }

            // Plain taps are ignored; only long presses lead to deletion.
            public void onItemClick(View view, JSONObject item, int position) {
            }

            public void onItemLongClick(View view, JSONObject item, int position) {
                DialogHelper.showConfirm(PasswordListActivity.this.getActivity(), "Delete this password?", confirmed -> deleteEntry(item, confirmed));
            }
        });
        // Initial fill, done after the listener is attached.
        loadPasswords();
    }
}
