package app.res;

import com.valretro.vfat.R;

/**
 * Resource ids of the shared dialogs and views.
 */
public final class Drawables {
    /**
     * Backgrounds of the shared dialogs, all frame_ drawables.
     */
    public static final int DIALOG_BG = R.drawable.frame_dialog_bg;
    public static final int BOTTOM_DIALOG_BG = R.drawable.frame_bottom_dialog_bg;
    public static final int LOADING_DIALOG_BG = R.drawable.frame_loading_bg;
}
