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
 * Implements M3u8Helper with reduced options; resolution selection and merging are not available
 * in this class.
 */
public final class ProVersionStub implements M3u8Helper {
    @Override
    public TaskOptions getOptions() {
        TaskOptions op = new TaskOptions();
        op.autoStart = false;
        op.maxThreads = 2;
        // The keepCache option is read from the stored "M3U8_Live_AutoEnd" flag and defaults to
        // true.
        op.keepCache = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true);
        return op;
    }

    @Override
    public void prepare(Activity activity) {
        // Hides the editable headers input and shows the read-only text instead, whose click only
        // shows a toast.
        EditText editText = activity.findViewById(ViewIds.headersInput);
        TextView textView = activity.findViewById(ViewIds.headersText);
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
    public void selectResolution(Activity activity, Consumer<Integer> listener) {
        // Callers must not reach this path, because it always throws.
        throw new UnsupportedOperationException("not pro version");
    }

    @Override
    public void mergeM3u8(File m3u8File, File description, ExtXKey encryptKey) {
        throw new UnsupportedOperationException("not pro version");
    }
}
