/*
 * Runs once the keyboard is hidden: dismisses the dialog, then reports false with whatever text
 * the field holds.
 */
package app.util;

class TextInputCancelTask extends KeyboardUtils.KeyboardCallback {

    final TextInputCancelListener listener;

    TextInputCancelTask(TextInputCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDone() {

        DialogHelper.dismissSafely(listener.dialog);
        listener.callback.onResult(false, listener.text.getText().toString());
    }
}
