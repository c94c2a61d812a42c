package app.res2;

import com.valretro.vfat.R;

/**
 * Resource ids of the browser's screens.
 */
public final class IconRes {
    public static final int defaultAvatar = R.drawable.library_default_avatar;
    public static final int engineGoogle = R.drawable.data_engine_google;
    public static final int engineBing = R.drawable.data_engine_bing;
    public static final int engineDuckDuckGo = R.drawable.data_engine_duckduckgo;
    public static final int engineOther = R.drawable.data_engine_other;
}
