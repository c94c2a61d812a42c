/*
 * Exposes the screen-transition animation resource ids as plain int constants, each taken from the
 * app's generated R.anim class.
 */
package res;

import com.valretro.vfat.R;

/**
 * Animation ids of the screen transitions.
 */
public final class AnimRes {
    public static final int slideInRight = R.anim.browser_slide_in_right;
    public static final int slideInBottom = R.anim.browser_slide_in_bottom;
    public static final int slideOutBottom = R.anim.browser_slide_out_bottom;
    public static final int stay = R.anim.browser_stay;
}
