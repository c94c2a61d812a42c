package app.res;

import com.valretro.vfat.R;

/**
 * Resource ids of the shared dialogs and views.
 */
public final class Drawables {
}
