/*
 * Displays a task folder's log file as text and lets the user copy it to the clipboard. The folder
 * comes in the "downloadDir" extra set by start. The file path is that string with "log" appended
 * directly, so the caller must pass a folder path that ends in a separator.
 */
package app.select;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.proxy.ActivityProxy;

import java.io.File;

import app.util.AndroidUtils;

import app.pro.LayoutIds;
import app.pro.ViewIds;

import org.apache.commons.io.FileUtils;

public final class LogActivity extends ActivityProxy {
    private TextView logView;

    public static void start(Context context, String downloadDir){
        Intent intent = ActivityProxy.createIntent(context, LogActivity.class);
        intent.putExtra("downloadDir", downloadDir);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.logLayout);

        logView = getView(ViewIds.logView, TextView.class);

        // A missing file shows a toast, while a read error is only printed and leaves the view
        // empty.
        try {
            File logFile = new File(getIntent().getStringExtra("downloadDir")+"log");
            if(logFile.exists()){
                String log = FileUtils.readFileToString(logFile, "utf-8");
                logView.setText(log);
            }
            else{
                Toast.makeText(getContext(),"log file not exists", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void copy(View v){
        // Copies whatever the view currently shows, which is empty if no log was loaded.
        AndroidUtils.copyToClipboard(getContext(), logView.getText().toString());
        Toast.makeText(getContext(), "copy to clipboard", Toast. LENGTH_SHORT).show();
    }
}
