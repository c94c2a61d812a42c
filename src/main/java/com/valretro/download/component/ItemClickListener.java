/*
 * Handles taps on the buttons of each task row. The row's JSON gives the plan id, and the view id
 * selects the action. Open, start, stop and finish go through DownloadManager and then reload the
 * list; select opens an M3U8 or MPD resolution picker; more opens a popup menu whose items depend
 * on the plan's type, URL and target. An M3U8 pick travels through ResolutionConsumer and
 * resolveM3u8 to a background thread, which fetches the chosen variant playlist, records the
 * choice in the plan and restarts the task.
 */
package com.valretro.download.component;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.M3u8Downloader;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;

import app.download.DownloadManager;
import app.pro.ViewIds;
import app.select.DownloadListActivity;
import app.select.LogActivity;
import app.select.M3u8SelectActivity;
import app.select.MpdSelectActivity;
import app.util.AndroidUtils;
import app.util.DialogHelper;
import app.util.HttpDownloader;
import app.util.StringUtils;

import org.apache.commons.io.FileUtils;

class ItemClickListener extends JListView.ListClickListener {
    final TaskListView taskListView;
    final Context context;

    ItemClickListener(TaskListView taskListView, Context context) {
        super();
        this.taskListView = taskListView;
        this.context = context;
    }


    //菜单栏功能清单
    @Override
    public void onViewClick(View v, JSONObject data, int position) {
        // The host view's context must be a BaseActivity, which the pickers and the popup menu
        // take.
        BaseActivity thisContext = (BaseActivity)taskListView.getContext();
        long taskId = data.getLongValue("id");

        // plan can be null if the task was deleted since the last refresh; the select and more
        // branches then do nothing.
        Plan plan = Plan.getPlan(taskId);
        // Each branch returns or ends the method, so one tap runs at most one action.
        int viewId = v.getId();


        //打开文件
        if(viewId == ViewIds.openButton){
            DownloadManager.openFile(taskListView.getContext(), taskId);
            return;
        }

        //开始下载
        if(viewId == ViewIds.startButton){
            DownloadManager.startTask(taskListView.getContext(), taskId);
            // Reloads the rows at once so the new status shows without waiting for the monitor.
            taskListView.getData();
            return;
        }

        //解析分辨率
        if(viewId == ViewIds.selectButton && plan != null){
            int type = plan.type;
            String fileUrl = plan.url;
            if(type == Plan.Type_M3U8){
                M3U8 m3U8 = null;
                try {
                    // Reads the playlist cached in the task directory. A null result or any
                    // exception ends with a toast and no picker.
                    m3U8 = M3u8Downloader.loadM3u8Cache(DownloadTask.getTaskDir(taskListView.getContext(), taskId), fileUrl);
                    if(m3U8 == null){
                        Toast.makeText(context, "m3u8 file not exists", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "error m3u8 file", Toast.LENGTH_SHORT).show();
                    return;
                }

                M3u8SelectActivity.pickResolution(thisContext, m3U8, new ResolutionConsumer(this, taskId, context, plan, fileUrl));
            }

            if(type == Plan.Type_Mpd || type == Plan.Type_Mpd_Live){
                Mpd mpd = null;
                try {
                    // An MPD file that can't be read ends with a toast; the picker's choice goes
                    // to applyMpdResolution.
                    mpd = Mpd.readMpdFromFile(DownloadTask.getTaskDir(taskListView.getContext(), taskId), fileUrl);
                } catch (Exception e) {
                    Toast.makeText(context, "error mpd file", Toast.LENGTH_SHORT).show();
                    return;
                }

                MpdSelectActivity.pickMpdResolution((BaseActivity)taskListView.getContext(), mpd, info -> applyMpdResolution(plan, taskId, info) );
            }

            return;//选择分辨率
        }


        if(viewId == ViewIds.stopButton ){
            DownloadManager.stopTask(taskListView.getContext(), taskId);
            taskListView.getData();

            return;
        }


        if(viewId == ViewIds.finishButton ){
            DownloadManager.finishTask(taskListView.getContext(), taskId);
            taskListView.getData();

            return;
        }

        //更多菜单
        if(viewId == ViewIds.moreButton && plan != null){
            String fileUrl = plan.url;

            DialogHelper.PopupMenuBuilder builder = DialogHelper.popupMenu(thisContext, v);
            // These are plain substring tests: any URL containing .m3u8, .mpd or .mp4 anywhere,
            // including its query, offers casting when castEnabled is set.
            if(taskListView.castEnabled && (fileUrl.contains(".m3u8") || fileUrl.contains(".mpd") || fileUrl.contains(".mp4"))) {
                builder.addItem("Watch On TV", () -> watchOnTv(plan));
            }


            if(!StringUtils.isEmpty(plan.targetUri)){
                builder.addItem("Move", () -> moveFile(thisContext, plan));
            }

            builder.addItem("Copy Url", () -> copyUrl(plan, context));
            builder.addItem("Share Url", () -> shareUrl(plan));
            builder.addItem("Delete", () -> confirmDelete(thisContext, taskId));
            builder.addItem("Delete With File", () -> confirmDeleteWithFile(thisContext, taskId));

            int type = plan.type;
            // Force Merge and Merge Logs are offered only for the four segmented types: M3U8 and
            // MPD, live or not.
            if(type == Plan.Type_M3U8 || type == Plan.Type_M3U8_Live || type == Plan.Type_Mpd || type == Plan.Type_Mpd_Live){
                builder.addItem("Force Merge", () -> forceMerge(thisContext, taskId));
                builder.addItem("Merge Logs", () -> showMergeLogs(plan));
            }

            builder.addItem("Report Error", ()-> reportError(plan));
            builder.show();
        }

    }

    @Override
    public void onItemClick(View v, JSONObject data, int position) {
    }
    private void watchOnTv(Plan plan) {
        if(null != taskListView.listener) {
            taskListView.listener.onWatchOnTv(plan.url);
        }
    }

    private static void showMoveSuccess(BaseActivity context, Uri uri) {
        Toast.makeText(context, "move Success", Toast.LENGTH_SHORT).show();
    }

    private static void moveFile(BaseActivity context, Plan plan) {
        // Shows a toast once DownloadManager calls back with the new uri.
        DownloadManager.moveToUserDir(context, plan.targetUri, uri -> showMoveSuccess(context, uri));
    }
    private void copyUrl(Plan plan, Context context) {
        AndroidUtils.copyToClipboard(taskListView.getContext(), plan.url);
        Toast.makeText(context, "copy Success", Toast.LENGTH_SHORT).show();
    }
    private void shareUrl(Plan plan) {
        AndroidUtils.shareText(taskListView.getContext(), "Share Url", plan.url);
    }

    /**
     * The false here and the true in onConfirmDeleteWithFile match the "Delete" and "Delete With
     * File" menu items.
     */
    private void onConfirmDelete(long taskId, Boolean ok) {
        if(ok) {
            DownloadManager.deletePlan(taskListView.getContext(), taskId, false);
            taskListView.getData();
        }
    }

    private void confirmDelete(BaseActivity thisContext, long taskId) {
        DialogHelper.showConfirm(thisContext, "Delete this task?", ok -> onConfirmDelete(taskId, ok)
        );
    }
    private void parseM3u8Async(long taskId, Context context, Plan plan, String fileUrl, M3U8ResolutionInfo resolution) {
        // Each pick gets its own thread, which keeps the network fetch off the UI thread.
        new Thread(() -> downloadAndParseM3u8(taskId, context, resolution, plan, fileUrl) ).start();
    }
    private void downloadAndParseM3u8(long taskId, Context context, M3U8ResolutionInfo resolution, Plan plan, String fileUrl) {
        try {
            // The status is set to Downloading before the fetch. Any IOException below turns it
            // into Failed, with the exception message as the remark.
            Plan.updateStatus(taskId, Plan.Status_Downloading);
            // 获取m3u8数据

            // A fresh name per parse, so two concurrent resolution picks keep their own files.
            File tempFile = File.createTempFile("tmp", ".m3u8", context.getCacheDir());
            // Fetches the chosen variant playlist with the plan's headers. The URL this call
            // returns is the one the playlist is parsed against.
            String finalUrl = HttpDownloader.downloadFile(resolution.videoUrl, plan.getHeader(), tempFile.getAbsolutePath(), null);
            M3U8 m3u8 = M3U8.parse(finalUrl, FileUtils.readFileToString(tempFile,"utf-8"));


            tempFile.delete();

            // Stores the choice in plan.extral and persists it in the stored plan.
            plan.setExtralM3U8ResolutionInfo(resolution);
            Plan.updateExtral(taskId, plan.extral);


            // A live variant becomes an M3U8_Live task whose URL is the variant itself. A fixed
            // one keeps the original URL as type M3U8 and caches the parsed variant in the task
            // directory, where loadM3u8Cache reads it. A failed cache write is only logged.
            if(m3u8.isLive()){
                Plan.changeType(taskId, resolution.videoUrl, Plan.Type_M3U8_Live);
            } else {

                Plan.changeType(taskId, fileUrl, Plan.Type_M3U8);
                try {
                    M3u8Downloader.saveM3u8Cache(DownloadTask.getTaskDir(taskListView.getContext(), taskId), m3u8);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Starts the task through DownloadManager, from this background thread, after the plan
            // is updated.
            DownloadManager.startTask(taskListView.getContext(), taskId);
        }catch (IOException e){
            Plan.updateRemark(taskId, e.getMessage());
            Plan.updateStatus(taskId, Plan.Status_Failed);

        }
    }

    private void onConfirmDeleteWithFile(long taskId, Boolean ok) {
        if(ok) {
            DownloadManager.deletePlan(taskListView.getContext(), taskId, true);
            taskListView.getData();
        }
    }

    private void confirmDeleteWithFile(BaseActivity thisContext, long taskId) {
        DialogHelper.showConfirm(thisContext, "Delete this task with file?", ok -> onConfirmDeleteWithFile(taskId, ok)
        );
    }

    private static void forceMerge(BaseActivity thisContext, long taskId) {
        DownloadListActivity.start(thisContext, taskId);
    }

    private void showMergeLogs(Plan plan) {
        LogActivity.start(taskListView.getContext(),  DownloadTask.getTaskDir(taskListView.getContext(), plan.getId()));
    }


    /**
     * Static and package-visible so that ResolutionConsumer, a separate class, can reach the
     * private parseM3u8Async of the listener it holds.
     */
    public static void resolveM3u8(ItemClickListener itemClickListener, long taskId, Context context, Plan plan, String fileUrl, M3U8ResolutionInfo resolution) {
        //解析Resolution
        itemClickListener.parseM3u8Async(taskId, context, plan, fileUrl, resolution);
    }

    /**
     * MPD needs no fetch: the selection is saved into plan.extral, persisted, and the task is
     * started.
     */
    private void applyMpdResolution(Plan plan, long taskId, MPDResolutionInfo selection) {
        plan.setExtralMPDResolutionInfo(selection);

        //更新extral
        Plan.updateExtral(taskId, plan.extral);
        DownloadManager.startTask(taskListView.getContext(), taskId);
    }

    private void reportError(Plan plan) {
        if(null != taskListView.listener){
            taskListView.listener.onReportError(plan.url);
        }
    }
}
