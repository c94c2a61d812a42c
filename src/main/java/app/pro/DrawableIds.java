package app.pro;

import com.valretro.vfat.R;

/**
 * Drawable ids of the download screens.
 */
public final class DrawableIds {
    /**
     * Field names differ from the drawable names, e.g. get_video is download_get_video.
     */
    public static final int get_video = R.drawable.download_get_video;
    public static final int get_audio = R.drawable.download_get_audio;
}
