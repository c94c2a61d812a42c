/*
 * Delays raising the soft keyboard by a 50 ms background sleep after the text-input dialog
 * appears, then shows it for the listener's EditText only if that dialog is still showing.
 */
package app.util;

class KeyboardShowTask extends TaskRunner.TaskCallback {

    final TextInputShowListener listener;

    KeyboardShowTask(TextInputShowListener listener) {
        this.listener = listener;
    }

    @Override
    public Object doInBackground(TaskRunner.LoadingTask loadingTask) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onFinished(Object obj) {

        if (listener.dialog == null || !listener.dialog.isShowing())
            return;
        KeyboardUtils.showKeyboard(listener.activity, listener.text);
    }
}
