/*
 * Handles the text-input dialog's confirm button; the EditText, activity, dialog and callback it
 * keeps are read later by TextInputOkTask.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class TextInputOkListener implements View.OnClickListener {

    final EditText text;
    final Activity activity;
    final Dialog dialog;
    final DialogHelper.TextInputCallback callback;
    TextInputOkListener(EditText text, Activity activity, Dialog dialog, DialogHelper.TextInputCallback callback) {
        this.text = text;
        this.activity = activity;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {

        // An empty field makes confirm do nothing, leaving the dialog open and the keyboard up.
        if (text.getText().toString().isEmpty())
            return;

        KeyboardUtils.hideKeyboard(activity, new TextInputOkTask(this));
    }
}
