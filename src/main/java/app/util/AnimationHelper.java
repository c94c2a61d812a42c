/*
 * Starts view animations, either loaded from a resource, passed in, or built as alpha fades, and
 * routes their lifecycle events to an optional AnimationCallback. Every entry point goes through
 * attachListener before calling View.startAnimation, so the listener is in place before the first
 * start event can fire.
 */
package app.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationHelper {

    /**
     * Only onEnd must be implemented; start and repeat events are ignored unless a subclass
     * overrides them.
     */
    public static abstract class AnimationCallback {

        public abstract void onEnd(Animation animation);

        public void onRepeat(Animation animation) {

        }

        public void onStart(Animation animation) {

        }
    }

    public static void startAnimationById(View view, int animRid, AnimationCallback callback) {

        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRid);
        startAnimation(view, animation, callback);
    }

    public static void startAnimation(View view, Animation animation, AnimationCallback callback) {

        attachListener(animation, callback);

        // 启动动画
        view.startAnimation(animation);
    }

    /**
     * Fades from fully transparent to opaque over duration milliseconds; with fill true the final
     * alpha stays applied after the animation ends, otherwise the view returns to its own alpha.
     */
    public static void fadeIn(View view, int duration, boolean fill, AnimationCallback callback) {

        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        animation.setFillAfter(fill);

        attachListener(animation, callback);

        // 启动动画
        view.startAnimation(animation);
    }

    public static void fadeOut(View view, int duration, boolean fill, AnimationCallback callback) {

        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(duration);
        animation.setFillAfter(fill);

        attachListener(animation, callback);

        view.startAnimation(animation);
    }

    /**
     * A null callback leaves the animation's existing listener untouched; otherwise any listener
     * already set is replaced, since an Animation holds only one.
     */
    private static void attachListener(Animation animation, AnimationCallback callback) {

        if (callback == null) {
            return;
        }

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                callback.onEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

                callback.onRepeat(animation);
            }

            @Override
            public void onAnimationStart(Animation animation) {

                callback.onStart(animation);
            }
        });
    }
}
