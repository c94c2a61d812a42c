/*
 * Runs a callback's work on a background thread and its result on the main thread through
 * AsyncTask, optionally behind a loading dialog. execute builds a LoadingTask whose onPreExecute
 * calls onStart and shows the dialog, whose doInBackground runs the callback's work, and whose
 * onPostExecute dismisses the dialog and passes the result to onFinished. The activity is held
 * weakly, and work and delivery are skipped once it is collected or destroyed.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.res.ResIds;

public class TaskRunner {
    public static void execute(Activity activity, TaskOptions options, TaskCallback callback) {
        LoadingTask loadingTask = new LoadingTask(activity, options, callback);
        // Each call creates its own cached thread pool, so tasks do not wait behind one another.
        ExecutorService executor = Executors.newCachedThreadPool();
        loadingTask.executeOnExecutor(executor);
    }

    public static void execute(Activity activity, TaskCallback callback) {
        execute(activity, null, callback);
    }

    /**
     * These defaults, a non-cancelable dialog reading "Loading", apply only when a caller supplies
     * options; null options mean no dialog.
     */
    public static class TaskOptions {
        public boolean showDialog = true;
        public boolean cancelable = false;
        public String message = "Loading";
    }

    public static abstract class TaskCallback {

        public abstract Object doInBackground(LoadingTask loadingTask);

        public abstract void onFinished(Object res);

        public void onStart(TaskRunner.LoadingTask loadingTask) {
        }
    }

    public static class LoadingTask extends AsyncTask<Object, Object, Object> {
        private WeakReference<Activity> activityRef;
        private TaskOptions options;
        private TaskCallback callback;
        private Dialog dialog;
        private TextView messageView;

        public LoadingTask(Activity activity, TaskOptions options, TaskCallback callback) {
            this.activityRef = new WeakReference<>(activity);
            this.options = options;
            this.callback = callback;
            if (options == null) {
                this.options = new TaskOptions();
                this.options.showDialog = false;
                this.options.cancelable = false;
            }
        }

        private boolean isActivityAlive() {
            Activity activity = activityRef.get();
            return !(activity == null || activity.isDestroyed());
        }

        private void setMessage(String message) {
            this.messageView.setText(message);
        }

        /**
         * Posts the text change to the UI thread and does nothing once the activity is collected;
         * messageView is only set when a dialog was shown, so this is for tasks with showDialog
         * on.
         */
        public void updateMessage(final String message) {
            UiUtils.runOnUiThread(activityRef.get(), new Runnable() {
                @Override
                public void run() {
                    setMessage(message);
                }
            });
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Returns null without calling the callback's work when the activity is already gone.
            return isActivityAlive() ? callback.doInBackground(this) : null;
        }

        @Override
        protected void onCancelled() {
            // After cancel, AsyncTask calls this instead of onPostExecute, so onFinished never
            // runs for a cancelled task.
            if (options.showDialog && dialog != null) {
                DialogHelper.dismissSafely(dialog);
            }
        }

        @Override
        protected void onPostExecute(Object res) {
            // If the activity died during the work, the result is dropped and onFinished is not
            // called.
            if (isActivityAlive()) {
                if (options.showDialog && dialog != null) {
                    DialogHelper.dismissSafely(dialog);
                }
                callback.onFinished(res);
            }
        }

        @Override
        protected void onPreExecute() {
            // onStart runs before the liveness check, so it is called even when no dialog will be
            // shown.
            callback.onStart(this);
            if (!isActivityAlive() || !options.showDialog) {
                return;
            }
            if (options.cancelable) {
                dialog = DialogHelper.createLoadingDialog(activityRef.get(),
                        options.message,
                        true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog cancels the task with interruption, which
                                // leads to onCancelled.
                                cancel(true);
                            }
                        });
            } else {
                dialog = DialogHelper.createLoadingDialog(activityRef.get(), options.message, false,
                        null);
            }

            View view = dialog.getWindow().getDecorView();
            messageView = view.findViewById(ResIds.loadingText);

            DialogHelper.showIfActive(dialog);
        }
    }
}
