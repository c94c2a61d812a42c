/*
 * Provides the M3u8Helper used when pro features are off. getConfig builds fixed task options, and
 * prepare swaps the headers input for a tappable text that only shows a toast. The thread count
 * dialog and decrypt entry points throw UnsupportedOperationException, so callers must not reach
 * them with this helper.
 */
package app.pro;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.util.KeyValueUtil;
import com.valretro.download.m3u8.ExtXKey;

import java.io.File;
import java.util.function.Consumer;

import app.download.M3u8Helper;
import app.download.TaskOptions;

/**
 * Implements M3u8Helper with reduced options; the thread count dialog and decryption are not
 * available in this class.
 */
public final class ProVersionStub implements M3u8Helper {
    @Override
    public TaskOptions getConfig() {
        TaskOptions op = new TaskOptions();
        op.proVersion = false;
        // Thread count is fixed at 2. Since showThreadCountDialog throws, nothing in this class
        // lets the user change it.
        op.threadCount = 2;
        // The autoEndLive option is read from the stored "M3U8_Live_AutoEnd" flag and defaults to
        // true.
        op.autoEndLive = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true);
        return op;
    }

    @Override
    public void prepare(Activity activity) {
        EditText editText = activity.findViewById(ViewIds.headersInput);
        TextView textView = activity.findViewById(ViewIds.headersText);
        // Hiding the EditText and showing the TextView leaves the headers visible but not
        // editable; a tap only shows a toast.
        editText.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity,"only pro version available", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void showThreadCountDialog(Activity activity, Consumer<Integer> listener) {
        throw new UnsupportedOperationException("not pro version");
    }

    @Override
    public void decrypt(File m3u8File, File description, ExtXKey encryptKey) {
        throw new UnsupportedOperationException("not pro version");
    }
}
