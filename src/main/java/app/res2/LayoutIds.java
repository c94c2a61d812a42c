package app.res2;

import com.valretro.vfat.R;

/**
 * Resource ids of the browser's screens.
 */
public final class LayoutIds {
    public static final int signInLayout = R.layout.account_sign_in;
    public static final int activitySignOut = R.layout.account_sign_out;
}
