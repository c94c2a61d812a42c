package app.webapp;

import com.valretro.vfat.R;

/**
 * Drawables of the web app screen.
 */
public final class Drawables {
    /**
     * Same value as R.drawable.webapp_top_bar_no_line, under a short name.
     */
    public static final int top_bar_no_line = R.drawable.webapp_top_bar_no_line;
}
