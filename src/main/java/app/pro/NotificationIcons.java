/*
 * Names the three small-icon drawables the download notifications use: one for the service, one
 * for progress and one for completion.
 */
package app.pro;

import com.valretro.vfat.R;

/**
 * Small icons of the download notifications.
 */
public final class NotificationIcons {
    public static final int serviceIcon = R.drawable.download_service_icon;
    public static final int progressIcon = R.drawable.download_progress_icon;
    public static final int completeIcon = R.drawable.download_complete_icon;
}
