/*
 * After the keyboard hides, dismisses the dialog, then reports true with the field's current text.
 */
package app.util;

class TextInputOkTask extends KeyboardUtils.KeyboardCallback {

    final TextInputOkListener listener;

    TextInputOkTask(TextInputOkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDone() {

        DialogHelper.dismissSafely(listener.dialog);

        listener.callback.onResult(true, listener.text.getText().toString());
    }
}
