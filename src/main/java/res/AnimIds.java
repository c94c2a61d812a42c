package res;

import com.valretro.vfat.R;

/**
 * Animation ids of the page transitions inside a tab.
 */
public final class AnimIds {
    /**
     * Open and close each come as an enter and exit pair: the incoming page takes enter and the
     * outgoing page takes exit.
     */
    public static final int pageOpenEnter = R.anim.browser_page_open_enter;
    public static final int pageOpenExit = R.anim.browser_page_open_exit;
    public static final int pageCloseEnter = R.anim.browser_page_close_enter;
    public static final int pageCloseExit = R.anim.browser_page_close_exit;
}
