package app.download;

import android.app.Activity;

import com.valretro.download.m3u8.ExtXKey;

import java.io.File;
import java.util.function.Consumer;

/**
 * App-supplied hooks for M3U8 downloads, set through DownloadManager.setCallback.
 */
public interface M3u8Helper {

    TaskOptions getOptions();

    void prepare(Activity activity);

    void mergeM3u8(File dir, File output, ExtXKey key);

    // 选择码率
    void selectResolution(Activity activity, Consumer<Integer> callback);
}
