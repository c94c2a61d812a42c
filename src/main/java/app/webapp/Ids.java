/*
 * Gives the web app screen's view ids short names inside this package; each constant copies the
 * matching id from the app's generated resource class.
 */
package app.webapp;

import com.valretro.vfat.R;

/**
 * View ids of the web app screen.
 */
public final class Ids {
    public static final int top_bar = R.id.top_bar;
    public static final int title_text = R.id.title_text;
    public static final int name_text = R.id.name_text;
    public static final int web_view = R.id.web_view;
    public static final int web_container = R.id.web_container;
    public static final int loading_view = R.id.loading_view;
    public static final int download_view = R.id.download_view;
    public static final int progress_text = R.id.progress_text;
}
