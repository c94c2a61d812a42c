package app.res;

import com.valretro.vfat.R;

/**
 * Resource ids of the shared dialogs and views.
 */
public final class ResIds {
    public static final int MESSAGE_TEXT_ID = R.id.messageText;
    public static final int CONFIRM_BUTTON_ID = R.id.confirmButton;
    public static final int CANCEL_BUTTON_ID = R.id.cancelButton;
    public static final int LOADING_MESSAGE_ID = R.id.loadingText;
    public static final int loadingText = R.id.loadingText;
    public static final int TITLE_ID = R.id.titleText;
    public static final int LIST_ID = R.id.list;
    public static final int SELECT_ALL_ID = R.id.selectAll;
    public static final int INPUT_TEXT_ID = R.id.inputText;
    public static final int INPUT_LAYOUT_ID = R.id.inputLayout;
}
