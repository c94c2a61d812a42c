/*
 * Removes a child view from its parent later rather than at once, then runs an optional follow-up.
 * Removal is posted to the parent's queue and dispatched again to the UI thread through the view's
 * context, which must be an Activity.
 */
package app.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ViewRemover {

    private static void removeViewThen(ViewGroup viewGroup, View view, Runnable runnable) {

        viewGroup.removeView(view);
        if (runnable != null)
            runnable.run();
    }

    private static void removeViewWhenReady(View view, ViewGroup viewGroup, Runnable runnable) {

        UiUtils.runOnUiThread((Activity) view.getContext(), () -> removeViewThen(viewGroup, view, runnable));
    }

    public static void postRemoveView(ViewGroup viewGroup, View view, Runnable runnable) {

        viewGroup.post(() -> removeViewWhenReady(view, viewGroup, runnable));
    }
}
