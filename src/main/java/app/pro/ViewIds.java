/*
 * Copies the view ids of the download screens' layouts into constants, so this package's code
 * looks views up by these names. Each value is the generated R.id of the same name, so an id
 * renamed in a layout must be renamed here too or this class stops compiling.
 */
package app.pro;

import com.valretro.vfat.R;

/**
 * View ids of the download screens.
 */
public final class ViewIds {
    public static final int openButton = R.id.openButton;
    public static final int startButton = R.id.startButton;
    public static final int selectButton = R.id.selectButton;
    public static final int stopButton = R.id.stopButton;
    public static final int finishButton = R.id.finishButton;
    public static final int moreButton = R.id.moreButton;
    public static final int urlInput = R.id.urlInput;
    public static final int fileNameInput = R.id.fileNameInput;
    public static final int headersInput = R.id.headersInput;
    public static final int headersText = R.id.headersText;
    public static final int sizeText = R.id.sizeText;
    public static final int dirText = R.id.dirText;
    public static final int parallelSwitch = R.id.parallelSwitch;
    /**
     * The three row ids name whole rows of the new-task form, separate from the inputs and switch
     * listed above.
     */
    public static final int localM3u8Row = R.id.localM3u8Row;
    public static final int parallelRow = R.id.parallelRow;
    public static final int parallelHeadersRow = R.id.parallelHeadersRow;
    /**
     * The five m3u8_ ids keep the underscored spelling of their layout ids, so the constant and
     * the layout id read the same.
     */
    public static final int m3u8_subtitle_info = R.id.m3u8_subtitle_info;
    public static final int m3u8_select_subtitle = R.id.m3u8_select_subtitle;
    public static final int m3u8_video_list = R.id.m3u8_video_list;
    public static final int m3u8_audio_list = R.id.m3u8_audio_list;
    public static final int m3u8_audio_empty = R.id.m3u8_audio_empty;
    public static final int dirLabel = R.id.dirLabel;
    public static final int list = R.id.list;
    public static final int codecName = R.id.codecName;
    public static final int logView = R.id.logView;
}
