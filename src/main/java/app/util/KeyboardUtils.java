/*
 * Hides or shows the soft keyboard through InputMethodManager. Hiding reports through onResult
 * whether the request was accepted, then calls onDone either at once when it was rejected, or
 * after the input method has answered and a further 300 ms pause run by TaskRunner has passed.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void hideKeyboard(final Activity activity, KeyboardCallback callback) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The receiver fires once the input method has handled the hide request; the wait runs
        // through TaskRunner with no options, so no dialog appears, and onDone follows from
        // onFinished.
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                TaskRunner.execute(activity, null, new TaskRunner.TaskCallback() {
                    @Override
                    public Object doInBackground(TaskRunner.LoadingTask task) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onFinished(Object data) {
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                });
            }
        };
        boolean success = imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0,
                resultReceiver);
        // On success onResult(true) comes now and onDone later from the receiver; on failure both
        // are delivered here, in that order.
        if (success) {
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            if (callback != null) {
                callback.onResult(false);
                callback.onDone();
            }
        }
    }

    /**
     * Focus is requested first so the view is the one the keyboard attaches to.
     */
    public static void showKeyboard(Activity activity, View editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Subclasses must implement onDone; onResult is optional and does nothing by default.
     */
    public static abstract class KeyboardCallback {
        public void onResult(boolean success) {
        }

        public abstract void onDone();
    }
}
