package app.res2;

import com.valretro.vfat.R;

/**
 * Resource ids of the browser's screens.
 */
public final class MiscResIds {
    /**
     * A colour id, not a drawable, so it must be resolved as a colour.
     */
    public static final int highlight = R.color.browser_highlight;
}
