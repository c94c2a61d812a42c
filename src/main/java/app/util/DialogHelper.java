/*
 * Builds and shows the app's dialogs: alerts, confirmations, single and multi choice lists, text
 * input, loading spinners, bottom sheets and popup menus. Most show methods create a centered
 * window through createScreenWidthDialog and make it modal by disabling back-button and
 * outside-touch cancel. Their button handlers dismiss through dismissSafely before reporting to
 * the caller, and each ends with showIfActive, so a dialog for an activity that is no longer
 * current is dropped. Text input hands its buttons and show event to separate listener classes
 * that hide or raise the soft keyboard around the result.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.textfield.TextInputLayout;
import com.valretro.common.activity.BaseApplication;
import com.valretro.juicer.view.JListView;

import app.res.ColorAttrIds;
import app.res.Drawables;
import app.res.LayoutIds;
import app.res.ResIds;
import app.res.StringIds;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DialogHelper {

    /**
     * Receives the outcome of showTextInput; onTextReady is called once with the EditText before
     * the dialog is shown, giving callers a chance to configure the field.
     */
    public static abstract class TextInputCallback {

        public abstract void onResult(boolean confirmed, String text);

        public void onTextReady(EditText text) {

        }
    }

    /**
     * Shows a non-cancelable message with one confirm button that only dismisses; nothing is
     * reported back.
     */
    public static void showAlert(Activity activity, String message) {

        Dialog dialog = createScreenWidthDialog(activity, LayoutIds.ALERT_DIALOG_LAYOUT);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View view = dialog.getWindow().getDecorView().getRootView();
        ((TextView) view.findViewById(ResIds.MESSAGE_TEXT_ID)).setText(message + "\t");

        view.findViewById(ResIds.CONFIRM_BUTTON_ID).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissSafely(dialog);
            }
        });

        showIfActive(dialog);
    }

    /**
     * Reports true for confirm and false for cancel; the dialog is dismissed before the callback
     * runs, so the callback always sees it closed.
     */
    public static void showConfirm(Activity activity, String message, Consumer<Boolean> callback) {

        Dialog dialog = createScreenWidthDialog(activity, LayoutIds.CONFIRM_DIALOG_LAYOUT);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View layout = dialog.getWindow().getDecorView().getRootView();
        ((TextView) layout.findViewById(ResIds.MESSAGE_TEXT_ID)).setText(message + "\t");

        layout.findViewById(ResIds.CONFIRM_BUTTON_ID).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissSafely(dialog);
                callback.accept(true);
            }
        });
        layout.findViewById(ResIds.CANCEL_BUTTON_ID).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissSafely(dialog);
                callback.accept(false);
            }
        });

        showIfActive(dialog);
    }

    /**
     * Full-width dialog anchored to the bottom edge.
     */
    public static Dialog createBottomDialog(Activity activity, int layoutId) {

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(Drawables.BOTTOM_DIALOG_BG);
        dialog.getWindow().setWindowAnimations(StringIds.DIALOG_BOTTOM_ANIMATION);
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0);
        // Size and gravity are set on the window itself, so the window spans the screen width and
        // sits at the bottom; the content params below only fill that window.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setDimAmount(0.3f);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the root's layout_ attributes, which is why explicit
        // MATCH_PARENT by WRAP_CONTENT params are passed to setContentView.
        View layout = inflater.inflate(layoutId, null);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(layout, layoutParams);

        return dialog;
    }

    /**
     * Returns an unshown centered dialog 85% as wide as the activity's decor view, read at call
     * time: a 1080 px wide decor gives 918 px, and a decor not yet laid out has width 0, which
     * gives 0.
     */
    public static Dialog createScreenWidthDialog(Activity activity, int layoutId) {

        int dialogWidth = (int) (activity.getWindow().getDecorView().getWidth() * 0.85f);

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(Drawables.DIALOG_BG);
        dialog.getWindow().setWindowAnimations(StringIds.DIALOG_CENTER_ANIMATION);
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0);
        dialog.getWindow().setDimAmount(0.3f);
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(layoutId, null);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(layout, layoutParams);

        return dialog;
    }

    /**
     * Returns, without showing, a 160 dp square loading dialog; cancelable controls back-button
     * cancel, and the optional listener runs on cancel. When StringUtils.isEmpty(message) holds,
     * the layout's own text is kept.
     */
    public static Dialog createLoadingDialog(Activity activity, String message, boolean cancelable, DialogInterface.OnCancelListener callback) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(LayoutIds.LOADING_LAYOUT, null);
        int dp = DisplayUtils.dpToPx(activity, 160);
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.setContentView(layout, new ViewGroup.LayoutParams(dp, dp));
        dialog.setCancelable(cancelable);
        dialog.getWindow().setWindowAnimations(ColorAttrIds.LOADING_DIALOG_ANIMATION);
        dialog.getWindow().setBackgroundDrawableResource(Drawables.LOADING_DIALOG_BG);
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0);
        dialog.getWindow().setDimAmount(0.3f);
        if (callback != null)
            dialog.setOnCancelListener(callback);
        if (!StringUtils.isEmpty(message))
            ((TextView) layout.findViewById(ResIds.LOADING_MESSAGE_ID)).setText(message);

        return dialog;
    }

    /**
     * Accepts null, does nothing for a dialog that is not showing, and prints rather than rethrows
     * any exception from dismiss, so handlers can call it unconditionally.
     */
    public static void dismissSafely(Dialog dialog) {

        if (dialog == null)
            return;

        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping a row dismisses and reports its zero-based index in itemValues; cancel dismisses
     * without calling back. A null callback is allowed here.
     */
    public static void showSingleChoice(Activity activity, String title, String[] itemValues, Consumer<Integer> callback) {

        Dialog dialog = createScreenWidthDialog(activity, LayoutIds.SINGLE_CHOICE_LAYOUT);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View view = dialog.getWindow().getDecorView().getRootView();

        ((TextView) view.findViewById(ResIds.TITLE_ID)).setText(title);
        view.findViewById(ResIds.CANCEL_BUTTON_ID).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissSafely(dialog);
            }
        });

        JListView listView = view.findViewById(ResIds.LIST_ID);
        // Rows are sized at 44 dp each, capped at 60% of the activity height so long lists scroll:
        // if 44 dp is 132 px, 5 rows give 660 px, and on a 1920 px tall decor the cap is 1152 px,
        // reached at 9 rows.
        int itemHeight = DisplayUtils.dpToPx(activity, 44);
        int listHeight = itemHeight * itemValues.length;
        int maxHeight = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);
        if (listHeight > maxHeight)
            listHeight = maxHeight;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
        params.height = listHeight;
        listView.setLayoutParams(params);

        // Each row's data is a JSON object holding the string under the text key; the order of
        // itemValues fixes the positions reported later.
        for (String item : itemValues) {

            JSONObject jsonItem = new JSONObject();
            jsonItem.put("text", item);
            listView.addItem(jsonItem, LayoutIds.CHOICE_ITEM_LAYOUT, false);
        }

        listView.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject item, int position) {

                dismissSafely(dialog);
                if (callback != null)
                    callback.accept(position);
            }
        });

        showIfActive(dialog);
    }

    /**
     * Rows toggle a selected flag in their JSON data, and confirm reports the indexes of all
     * flagged rows in list order. Cancel dismisses without a callback; callback must be non-null
     * because confirm calls it directly.
     */
    public static void showMultiChoice(Activity activity, String title, String[] itemValues, Consumer<Integer[]> callback) {

        Dialog dialog = createScreenWidthDialog(activity, LayoutIds.MULTI_CHOICE_LAYOUT);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View view = dialog.getWindow().getDecorView().getRootView();
        ((TextView) view.findViewById(ResIds.TITLE_ID)).setText(title);

        JListView listView = view.findViewById(ResIds.LIST_ID);
        int itemHeight = DisplayUtils.dpToPx(activity, 44);
        int listHeight = itemHeight * itemValues.length;
        int maxHeight = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);
        if (listHeight > maxHeight)
            listHeight = maxHeight;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
        params.height = listHeight;
        listView.setLayoutParams(params);

        for (String item : itemValues) {

            JSONObject jsonItem = new JSONObject();
            jsonItem.put("text", item);
            listView.addItem(jsonItem, LayoutIds.MULTI_CHOICE_ITEM_LAYOUT, false);
        }

        listView.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject item, int position) {

                // getBooleanValue reads a missing key as false, so the first tap on a fresh row
                // sets selected to true; the adapter refresh then redraws the rows.
                boolean selected = item.getBooleanValue("selected");
                item.put("selected", !selected);
                listView.getAdapter().notifyDataSetChanged();
            }
        });

        // Copies the checkbox's new checked state to every row, so unchecking it clears all
        // selections; toggling rows one by one does not change the checkbox.
        view.findViewById(ResIds.SELECT_ALL_ID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckBox checkBox = (CheckBox) v;

                List<JListView.ListItem> items = listView.getAdapter().getItems();
                for (JListView.ListItem item : items)
                    item.data.put("selected", checkBox.isChecked());

                listView.getAdapter().notifyDataSetChanged();
            }
        });

        view.findViewById(ResIds.CANCEL_BUTTON_ID).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissSafely(dialog);
            }
        });
        view.findViewById(ResIds.CONFIRM_BUTTON_ID).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissSafely(dialog);

                // 获取选中的条目
                List<JListView.ListItem> items = listView.getAdapter().getItems();
                // With rows 0 and 2 flagged out of 4 the callback receives [0, 2]; with none
                // flagged it receives an empty array.
                List<Integer> selected = new LinkedList<>();
                int position = 0;
                for (JListView.ListItem item : items) {
                    if (item.data.getBooleanValue("selected")) {
                        selected.add(position);
                    }
                    position++;
                }

                callback.accept(selected.toArray(new Integer[selected.size()]));
            }
        });

        showIfActive(dialog);
    }

    /**
     * Titles double as keys: adding the same title twice lists it twice while the map keeps only
     * the last action, and both entries run that action.
     */
    public static class PopupMenuBuilder {

        private Activity activity;
        private View anchor;
        private List<String> items = new LinkedList<>();
        private Map<String, Runnable> actions = new HashMap<>();

        public PopupMenuBuilder addItem(String item, Runnable action) {

            items.add(item);
            actions.put(item, action);
            return this;
        }

        public void show() {

            // Activity and anchor are set only by popupMenu, so builders must come from that
            // factory.
            PopupMenu menu = new PopupMenu(activity, anchor, 0, 0, StringIds.POPUP_MENU_STYLE);

            for (String item : items)
                menu.getMenu().add(item);

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    // The clicked item is matched back by its title text and a null action is
                    // skipped. Returning false tells PopupMenu the click was not consumed.
                    String item = menuItem.getTitle().toString();
                    for (int i = 0; i < items.size(); i++) {
                        if (item.equals(items.get(i))) {
                            Runnable action = actions.get(item);
                            if (action != null)
                                action.run();
                            break;
                        }
                    }

                    return false;
                }
            });

            menu.show();
        }

    }

    public static PopupMenuBuilder popupMenu(Activity activity, View anchor) {

        PopupMenuBuilder builder = new PopupMenuBuilder();
        builder.activity = activity;
        builder.anchor = anchor;

        return builder;
    }

    /**
     * Prefills and fully selects initialValue, and uses title as hint on both the EditText and its
     * TextInputLayout. Confirm is ignored while the field is empty; confirm and cancel both hide
     * the keyboard before dismissing and reporting, and the keyboard is raised after the dialog
     * appears.
     */
    public static void showTextInput(Activity activity, String title, String initialValue, TextInputCallback callback) {

        Dialog dialog = createScreenWidthDialog(activity, LayoutIds.TEXT_INPUT_LAYOUT);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View layout = dialog.getWindow().getDecorView().getRootView();

        EditText inputText = layout.findViewById(ResIds.INPUT_TEXT_ID);
        TextInputLayout inputTextLayout = layout.findViewById(ResIds.INPUT_LAYOUT_ID);

        if (title != null) {
            inputText.setHint(title);
            inputTextLayout.setHint(title);
        }

        if (initialValue != null) {
            inputText.setText(initialValue);
            inputText.selectAll();
        }

        layout.findViewById(ResIds.CONFIRM_BUTTON_ID).setOnClickListener(new TextInputOkListener(inputText, activity, dialog, callback));
        layout.findViewById(ResIds.CANCEL_BUTTON_ID).setOnClickListener(new TextInputCancelListener(activity, dialog, callback, inputText));

        dialog.setOnShowListener(new TextInputShowListener(activity, dialog, inputText));

        // Runs before show, so changes the callback makes to the field are in place when the
        // dialog first appears.
        callback.onTextReady(inputText);

        showIfActive(dialog);
    }

    /**
     * Unwraps ContextWrapper levels down to the activity and shows the dialog only if that activity is the
     * application's current one; otherwise it is silently not shown.
     */
    public static void showIfActive(Dialog dialog) {

        Context context = dialog.getContext();
        if (context == null)
            return;
        // Dialog contexts are often theme wrappers around the activity; the loop peels
        // getBaseContext until it reaches an Activity or a context that is not a wrapper.
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        if (context == null)
            return;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (BaseApplication.from(activity).isCurrentActivity(activity))
                dialog.show();
        }
    }
}
