package app.webapp;

import com.valretro.vfat.R;

/**
 * Layouts of the web app screen.
 */
public final class Layouts {
    /**
     * Same value as R.layout.webapp_activity_webapp, for setContentView.
     */
    public static final int activity_webapp = R.layout.webapp_activity_webapp;
}
