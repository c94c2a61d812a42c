/*
 * Collects a download's URL, file name and request headers, validates them and hands the resulting
 * DownloadInfo back to the caller. startForResult launches the screen with a default DownloadInfo
 * and two feature flags, and it passes the result to the consumer only on success. onCreate
 * prefills the form from that info and fetches the URL's response headers, using them to fill in a
 * missing extension, the size and the parallel switch. Both ok and selectFile, the latter for a
 * local m3u8, end the screen through returnResult.
 */
package app.select;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.activity.CommonWebActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.download.api.DownloadInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import app.activity.result.ActivityResultContract2;

import app.util.DialogHelper;
import app.util.DocumentPicker;
import app.util.FileUtils2;
import app.util.HttpDownloader;
import app.util.StringUtils;
import app.util.UiUtils;

import app.download.DownloadLocation;
import app.download.DownloadManager;

import app.pro.LayoutIds;
import app.pro.ViewIds;

public class NewTaskActivity extends ActivityProxy {

    private EditText urlInput;
    private EditText fileNameInput;
    private EditText headersInput;
    private TextView headersText;
    private TextView sizeText;
    private TextView dirText;
    private Switch parallelSwitch;

    /**
     * The DownloadInfo from the intent; ok edits this same object and returns it.
     */
    private DownloadInfo info;
    private boolean localM3u8;
    private boolean parallelEnabled;

    /**
     * Sets RESULT_OK with the info under "downloadInfo", the key parseResult reads, and closes the
     * screen.
     */
    private void returnResult(DownloadInfo info){
        Intent data = new Intent();
        data.putExtra("downloadInfo", info);
        getActivity().setResult(Activity.RESULT_OK,data);
        finish();
    }

    public static void startForResult(BaseActivity activity, DownloadInfo defaultInfo, boolean enableLocalM3U8, boolean enableParallel, Consumer<DownloadInfo> consumer){
        activity.startForResult(new ActivityResultContract2<DownloadInfo>() {
            @Override
            public DownloadInfo parseResult(int resultCode, Intent data) {
                return (DownloadInfo) data.getSerializableExtra("downloadInfo");
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ActivityProxy.createIntent(activity,NewTaskActivity.class);
                intent.putExtra("enableLocalM3U8", enableLocalM3U8);
                intent.putExtra("enableParallel", enableParallel);
                intent.putExtra("downloadInfo", defaultInfo);
                return intent;
            }

            @Override
            public void onActivityResult(boolean success, DownloadInfo data) {
                // A screen closed without success delivers nothing to the consumer.
                if(success){
                    consumer.accept(data);
                }
            }
        });
    }

    public void selectFile(View v){
        DocumentPicker.openDocument(getActivity(),null,new DocumentPicker.PickCallback(){
            @Override
            public void onFile(Uri uri, String path, long length) {
                // Only a .m3u8 file of at most 5 × 1024 × 1024 = 5242880 bytes is accepted. It is
                // returned at once as a new DownloadInfo named video.mp4, without the checks in
                // ok.
                if(!path.endsWith(".m3u8")){
                    Toast.makeText(getContext(),"error file",Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(length>5*1024*1024){
                    Toast.makeText(getContext(),"error file",Toast.LENGTH_SHORT).show();
                    return;
                }
                DownloadInfo info = new DownloadInfo(null,uri.toString());
                info.fileName = "video.mp4";
                finishWith(NewTaskActivity.this,info);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public void m3u8Test(View v){
        CommonWebActivity.start(v.getContext(), "/app-m3u8test.html");
    }

    /**
     * Checks run in order and stop at the first failure: empty URL, then empty file name, then a
     * file name without a dot. So "movie" is rejected and "movie.mp4" passes.
     */
    public void ok(View v){
        String url = urlInput.getText().toString().trim();
        String fileName = fileNameInput.getText().toString().trim();
        String headersString = headersInput.getText().toString().trim();

        if(StringUtils.isEmpty(url)){
            Toast.makeText(getContext(),"url is null", Toast.LENGTH_SHORT).show();
        }
        else if(StringUtils.isEmpty(fileName)){
            Toast.makeText(getContext(),"filename is null", Toast.LENGTH_SHORT).show();
        }
        else if(!fileName.contains(".")){
            Toast.makeText(getContext(),"error filename without extension", Toast.LENGTH_LONG).show();
        }
        else{

            if(!url.startsWith("http")){
                url = "http://"+url;
            }

            info.url = url;
            info.fileName = fileName;
            info.headers = parseHeaders(headersString);

            // Parallel mode is decided here only when the caller enabled it and the switch is on.
            // The headers are fetched again, and onContentLengthRead returns the result. Otherwise
            // parallel is forced off and the result returns immediately.
            if(parallelEnabled && parallelSwitch.isChecked()){
                final Dialog dialog = DialogHelper.createLoadingDialog(getActivity(),"loading",false,null);
                DialogHelper.showIfActive(dialog);

                HttpDownloader.fetchHeaders(info.url, info.headers,(map)-> UiUtils.runOnUiThread(getActivity(), ()->onContentLengthRead(dialog,map)));
            }
            else{
                info.parallel = false;
                returnResult(info);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.newTaskLayout);

        // info.url is read below, so the caller must supply a non-null default DownloadInfo.
        info = (DownloadInfo) getIntent().getSerializableExtra("downloadInfo");
        localM3u8 = getIntent().getBooleanExtra("enableLocalM3U8",false);
        parallelEnabled = getIntent().getBooleanExtra("enableParallel", false);

        urlInput = getView(ViewIds.urlInput, EditText.class);
        fileNameInput = getView(ViewIds.fileNameInput, EditText.class);
        headersInput = getView(ViewIds.headersInput, EditText.class);
        headersText= getView(ViewIds.headersText, TextView.class);
        sizeText = getView(ViewIds.sizeText, TextView.class);
        dirText = getView(ViewIds.dirText, TextView.class);
        parallelSwitch = getView(ViewIds.parallelSwitch,Switch.class);

        // The local m3u8 row and both parallel rows show only when the matching flags were passed
        // in.
        getView(ViewIds.localM3u8Row).setVisibility(localM3u8? View.VISIBLE : View.GONE);
        getView(ViewIds.parallelRow).setVisibility(parallelEnabled? View.VISIBLE : View.GONE);
        getView(ViewIds.parallelHeadersRow).setVisibility(parallelEnabled? View.VISIBLE : View.GONE);

        // The download helper adjusts the form. With ProVersionStub, the editable headers input is
        // hidden behind a read-only text.
        DownloadManager.getCallback().prepare(getActivity());
        dirText.setText(DownloadLocation.current(getContext()).path);

        // Without a default URL, the form stays blank and no header request is made.
        if(StringUtils.isEmpty(info.url)){
            return;
        }

        urlInput.setText(info.url);

        if(!StringUtils.isEmpty(info.fileName)){
            fileNameInput.setText(info.fileName);
        }

        if(StringUtils.isEmpty(fileNameInput.getText().toString())){
            String[] segs = info.url.split("\\?")[0].split("#")[0].split("/");
            String name = segs[segs.length-1];

            if(name.contains(".m3u8") || name.contains(".m3u")
                    || name.contains(".mpd")){
                name = "video.mp4";
            }
            else if(!name.contains(".")){
                String ext = FileUtils2.findExtension(info.mimeType);
                if(!StringUtils.isEmpty(ext)){
                    name = name+ext;
                }
            }

            fileNameInput.setText(name);
        }

        if(info.fileLength > 0){
            sizeText.setText(StringUtils.formatSize(info.fileLength));
        }

        if(info.headers != null){
            StringBuilder builder = new StringBuilder();
            for(String key: info.headers.keySet()){
                // Range is left out, matched case-insensitively. Each other header is written as
                // Key:Value on its own line, the format parseHeaders reads back.
                if(key.trim().toLowerCase().equals("range")){
                    continue;
                }
                builder.append(key.trim());
                builder.append(":");
                builder.append(info.headers.get(key).trim());
                builder.append("\n");
            }
            headersInput.setText(builder.toString());
            headersText.setText(builder.toString());
        }

        // onHeadersFetched posts the work to the UI thread before any view is touched.
        HttpDownloader.fetchHeaders(info.url, info.headers,(map)-> onHeadersFetched(map));
    }

    private void onHeadersFetched(Map<String, String> headers){
        UiUtils.runOnUiThread(getActivity(), ()->applyHeaders(headers));
    }

    /**
     * Header names are matched case-insensitively. A null map from a failed fetch changes nothing,
     * and a missing content-length leaves the size and switch untouched.
     */
    private void applyHeaders(Map<String, String> headers){
        if(headers == null){
            Log.d("aa","读取头部信息错误");
            return;
        }

        if(fileNameInput == null){
            return;
        }

        long contentLength = 0;
        String contentType = null;
        Iterator<String> keys = headers.keySet().iterator();
        while(keys.hasNext()){
            String key = keys.next();
            if("content-type".equals(key.toLowerCase())){
                contentType = headers.get(key);
            }
            else if("content-length".equals(key.toLowerCase())){
                contentLength = Long.parseLong(headers.get(key));
            }
        }

        if(!StringUtils.isEmpty(contentType)) {
            String extension = FileUtils2.findExtension(contentType);
            if(!StringUtils.isEmpty(extension)){
                // An extension is added only when the current name has no dot. An m3u8 type
                // replaces the whole name with video.mp4 instead of appending.
                if(!fileNameInput.getText().toString().contains(".")){

                    if(extension.equals(".m3u8")){
                        extension = "video.mp4";
                        fileNameInput.setText(extension);
                    }
                    else{
                        fileNameInput.setText(fileNameInput.getText().toString() + extension);
                    }
                }
            }
        }

        if(contentLength > 0){
            sizeText.setText(StringUtils.formatSize(contentLength));

            if(parallelEnabled){
                // The switch turns on above 52428800 bytes (50 × 1024 × 1024), so 60 MB checks it
                // and 10 MB clears it.
                parallelSwitch.setChecked(contentLength>52428800L);
            }
        }
    }

    /**
     * Dismisses the loading dialog first. After a failed fetch the screen stays open so the user
     * can turn parallel off and retry. Otherwise parallel is set when the length is at least
     * 52428800 bytes, and a missing content-length counts as 0, so parallel stays off.
     */
    private void onContentLengthRead(Dialog dialog,Map<String,String> headers){
        DialogHelper.dismissSafely(dialog);

        if(headers==null){
            Toast.makeText(getContext(),"fail to read content length, disable parallel and try again",Toast.LENGTH_LONG).show();
        }
        else{
            long contentLength = 0;

            Iterator<String> keys = headers.keySet().iterator();
            while(keys.hasNext()){
                String key = keys.next();
                if("content-length".equals(key.toLowerCase())){
                    contentLength = Long.parseLong(headers.get(key));
                    break;
                }
            }

            if(contentLength>=52428800L){
                info.parallel = true;
            }
            else{
                info.parallel = false;
            }
            returnResult(info);
        }
    }

    private Map<String,String> parseHeaders(String input){
        if(StringUtils.isEmpty(input)){
            return new HashMap<>();
        }
        Map<String,String> map = new HashMap<>();
        String[] lines = input.split("\n");
        for(String line: lines){
            int pos = line.indexOf(":");
            if(pos>0){
                String key = line.split(":")[0].trim();
                String value = line.substring(pos+1).trim();
                map.put(key,value);
            }
        }
        return map;
    }

    /**
     * Lets the anonymous picker callback call returnResult on the enclosing activity.
     */
    static void finishWith(NewTaskActivity that,DownloadInfo info){
        that.returnResult(info);
    }


}
