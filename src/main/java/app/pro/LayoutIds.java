/*
 * Gives the download screens' layout resources short constant names, each a copy of its generated
 * R.layout id, so code in this package inflates the task list, task item, new-task form, stream
 * selection screens, file list and log through one place.
 */
package app.pro;

import com.valretro.vfat.R;

/**
 * Layout ids of the download screens.
 */
public final class LayoutIds {
    public static final int listLayout = R.layout.download_task_list;
    public static final int itemLayout = R.layout.download_task_item;
    public static final int newTaskLayout = R.layout.download_new_task;
    public static final int m3u8_select_activity = R.layout.download_m3u8_select;
    public static final int mpd_select_activity = R.layout.download_mpd_select;
    /**
     * video_item and video_item2 are two separate layouts, download_select_item and
     * download_select_item2.
     */
    public static final int video_item = R.layout.download_select_item;
    public static final int video_item2 = R.layout.download_select_item2;
    public static final int downloadListLayout = R.layout.download_task_files;
    public static final int fileItemType = R.layout.download_task_file_item;
    public static final int logLayout = R.layout.download_log;
}
