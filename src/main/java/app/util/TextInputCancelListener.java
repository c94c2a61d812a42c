/*
 * Handles the text-input dialog's cancel button: it hides the soft keyboard first and passes
 * itself to a TextInputCancelTask, which dismisses the dialog and reports the current text as not
 * confirmed.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class TextInputCancelListener implements View.OnClickListener {

    final Activity activity;
    final Dialog dialog;
    final DialogHelper.TextInputCallback callback;
    final EditText text;

    TextInputCancelListener(Activity activity, Dialog dialog, DialogHelper.TextInputCallback callback, EditText text) {
        this.activity = activity;
        this.dialog = dialog;
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void onClick(View v) {

        KeyboardUtils.hideKeyboard(activity, new TextInputCancelTask(this));
    }
}
