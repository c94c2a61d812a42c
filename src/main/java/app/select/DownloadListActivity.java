/*
 * Shows the files in one download task's working folder and lets the user open them or force a
 * merge of the downloaded segments into a single mp4. start passes the task id, and onCreate
 * derives the folder from it and fills the list through loadFiles. forceMerge picks a merge path
 * by the task's plan type and reads the codec chosen through audioCodec from the codecName view.
 * The merge result comes back through a callback that closes the loading dialog and either reports
 * success or offers the log screen for the same folder.
 */
package app.select;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.download.api.MergeResult;
import com.valretro.download.core.LiveDownloader;
import com.valretro.download.core.M3U8LiveTask;
import com.valretro.download.core.M3u8Downloader;
import com.valretro.download.core.MpdDownloader;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

import app.util.AndroidUtils;
import app.util.AppInfo;
import app.util.DialogHelper;
import app.util.StringUtils;
import app.util.UiUtils;

import app.pro.LayoutIds;
import app.pro.ViewIds;

import m3u8.M3u8Merger;
import mpd.MpdMerger;

public final class DownloadListActivity extends ActivityProxy {

    private JListView fileList;
    private String taskDir;
    /**
     * Read from the "taskId" extra, and 0 when the extra is absent.
     */
    private long taskId;

    public static void start(Context context, long taskId){
        Intent intent = ActivityProxy.createIntent(context, DownloadListActivity.class);
        intent.putExtra("taskId", taskId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.downloadListLayout);

        taskId = getIntent().getLongExtra("taskId", 0);
        // The path keeps its trailing slash, so taskId 42 gives <public Downloads>/.tasks/42/.
        // LogActivity appends "log" straight to this string, so the slash must stay.
        taskDir = AppInfo.getPublicDir(getContext(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/.tasks/"+taskId+"/";
        getView(ViewIds.dirLabel, TextView.class).setText(taskDir);

        fileList = getView(ViewIds.list,JListView.class);
        fileList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View v, JSONObject item, int position) {
                // Each item holds its absolute file path under "path", as set in loadFiles.
                AndroidUtils.openFile(getContext(), item.getString("path"));
            }
        });

        loadFiles();
    }


    /**
     * Rebuilds the list from scratch. It clears the list, adds one item per regular file
     * (subdirectories are skipped) and refreshes the adapter once at the end. A missing folder or
     * a null listFiles result leaves the list empty.
     */
    private void loadFiles(){

        fileList.getAdapter().clear(false);

        File dir = new File(taskDir);
        if(dir.exists()){
            File[] files = dir.listFiles();
            if(files!=null){

                // Sorts by name in descending order, so merged outputs whose names differ only in
                // a same-length millisecond stamp appear newest first.
                Arrays.sort(files,(o1,o2)->o2.getName().compareTo(o1.getName()));

                for(File item: files) {
                    if(item.isFile()){
                        JSONObject obj = new JSONObject();
                        obj.put("title", item.getName());
                        obj.put("size", StringUtils.formatSize(item.length()));
                        obj.put("path", item.getAbsolutePath());
                        fileList.addItem(obj, LayoutIds.fileItemType, false);
                    }
                }

            }
        }

        fileList.getAdapter().notifyDataSetChanged();
    }

    public void videoCodec(View v){
        String[] codec = new String[]{"copy"};
        DialogHelper.showSingleChoice(getActivity(), "Select Video Codec", codec, (selected)->{
        });
    }

    /**
     * The chosen codec is kept only as the text of the codecName view, which forceMerge reads
     * back.
     */
    public void audioCodec(View v){
        String[] codec = new String[]{"copy","aac"};
        DialogHelper.showSingleChoice(getActivity(), "Select Audio Codec", codec, (selected)->{
            showCodecName(codec, selected);
        });
    }

    public void forceMerge(View v){

        // The dialog is dismissed in the merge callback, in the switch's default or in the catch
        // below, so it is never left open.
        final Dialog loading = DialogHelper.createLoadingDialog(getActivity(),"merging",false,null);
        DialogHelper.showIfActive(loading);

        Plan plan = Plan.getPlan(taskId);

        // The millisecond stamp gives each forced merge its own output name, so repeated merges do
        // not overwrite one another.
        String videoFileName = "video_force_merge_"+System.currentTimeMillis()+".mp4";
        // This text is passed only to the m3u8 merges; the mpd merges below take no codec.
        String codecName = getView(ViewIds.codecName, TextView.class).getText().toString();

        Consumer<MergeResult> consumer = new Consumer<MergeResult>() {

            private void openLogs(Boolean confirm){
                LogActivity.start(getActivity(), taskDir);
            }

            @Override
            public void accept(MergeResult mergeResult) {
                // The result is posted to the UI thread before the dialog and alerts are touched.
                UiUtils.runOnUiThread(getActivity(), ()->{
                    DialogHelper.dismissSafely(loading);
                    if(mergeResult.success){
                        DialogHelper.showAlert(getActivity(), "Merge finish. Video save in File Manage.");
                    }
                    else{
                        DialogHelper.showConfirm(getActivity(),"Merge failed, go to see logs?",(confirm)->openLogs(confirm));
                    }
                });
            }
        };

        // Exceptions thrown while building merge data or starting a merge land in the catch, which
        // closes the dialog and shows the message. Failures reported later arrive through the
        // consumer instead.
        try {
            // plan types 2 and 3 hold m3u8 segments, 5 and 6 hold mpd segments
            switch (plan.type){
                case Plan.Type_M3U8:{
                    M3U8MergeData mergeData = M3u8Downloader.createMergeData(taskId, taskDir);
                    mergeData.fileName = videoFileName;
                    M3u8Merger.merge(getContext(), mergeData, codecName, consumer);
                    break;
                }
                case Plan.Type_M3U8_Live:{
                    M3U8MergeData mergeData = M3U8LiveTask.buildMergeData(taskId, taskDir);
                    mergeData.fileName = videoFileName;
                    M3u8Merger.merge(getContext(), mergeData, codecName, consumer);
                    break;
                }
                case Plan.Type_Mpd:{
                    MPDMergeData mpd = MpdDownloader.generateMergedMpd(taskId, taskDir);
                    mpd.fileName = videoFileName;
                    MpdMerger.merge(getContext(), mpd, consumer);
                    break;
                }
                case Plan.Type_Mpd_Live:{
                    MPDMergeData mpd = LiveDownloader.buildMergedMpd(taskId, taskDir);
                    mpd.fileName = videoFileName;
                    MpdMerger.merge(getContext(), mpd, consumer);
                    break;
                }
                // other plan types hold no segments, so no merge runs and no callback comes
                default: DialogHelper.dismissSafely(loading); break;
            }
        } catch (Exception e){
            DialogHelper.dismissSafely(loading);
            Toast.makeText(getContext(),"merge fail: "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * selected is an index into codecs, e.g. 1 in {"copy","aac"} shows aac.
     */
    private void showCodecName(String[] codecs, int selected){
        TextView textView = getView(ViewIds.codecName, TextView.class);
        textView.setText(codecs[selected]);
    }

}
