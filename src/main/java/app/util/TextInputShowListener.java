/*
 * Fires when the text-input dialog becomes visible and starts a KeyboardShowTask through
 * TaskRunner; the task reads this listener's activity, dialog and EditText to raise the keyboard.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

class TextInputShowListener implements DialogInterface.OnShowListener {

    final Activity activity;
    final Dialog dialog;
    final EditText text;

    TextInputShowListener(Activity activity, Dialog dialog, EditText text) {
        this.activity = activity;
        this.dialog = dialog;
        this.text = text;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        TaskRunner.execute(activity, new KeyboardShowTask(this));
    }
}
