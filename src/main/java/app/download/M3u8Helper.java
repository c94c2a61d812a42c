/*
 * Contract for a pluggable M3U8 helper that supplies task settings, preparation, per-segment
 * decryption and a thread-count picker.
 */
package app.download;

import android.app.Activity;

import com.valretro.download.m3u8.ExtXKey;

import java.io.File;
import java.util.function.Consumer;

public interface M3u8Helper {

    TaskOptions getConfig();

    void prepare(Activity activity);

    // 解密一个片段
    void decrypt(File input, File output, ExtXKey key);

    // 选择线程数
    void showThreadCountDialog(Activity activity, Consumer<Integer> callback);
}
