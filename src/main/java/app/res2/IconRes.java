package app.res2;

import com.valretro.vfat.R;

/**
 * Resource ids of the browser's screens.
 */
public final class IconRes {
    public static final int defaultAvatar = R.drawable.library_default_avatar;
}
