/*
 * Base for download tasks. It keeps the service, the task id and a per-task cache directory, and
 * moves a task to its end states. fail, finish and resolve each update the task's Plan status and
 * remove the task from the service. mergeM3u8 and mergeMpd set the merging status and map the
 * merger's result onto finish or fail. Subclasses supply start, stop and the ProgressInfo that
 * reportProgress publishes.
 */
package com.valretro.download.core;

import android.content.Context;
import android.os.Environment;

import com.valretro.download.api.MergeResult;
import com.valretro.download.component.DownloadService;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.mpd.MPDMergeData;

import java.io.File;
import java.io.IOException;

import app.util.AppInfo;
import app.util.FileUtils2;
import app.util.StringUtils;

import app.download.DownloadLocation;

import m3u8.M3u8Merger;
import mpd.MpdMerger;

public abstract class DownloadTask {
    protected DownloadService service;

    protected String cacheDir; // 缓存路径
    private long taskId; // 任务id

    protected DownloadTask(DownloadService service, long taskId) {
        this.service = service;
        this.taskId = taskId;
        // service must already be assigned here because getContext reads it; getTaskDir also
        // creates the cache directory.
        cacheDir = getTaskDir(getContext(), taskId);
    }

    protected Context getContext() {
        return service.getApplicationContext();
    }

    public long getTaskId() {
        return taskId;
    }

    public abstract ProgressInfo getProgressInfo();

    protected void mergeM3u8(M3U8MergeData mergeData) {
        Plan.updateStatus(getTaskId(), Plan.Status_Merging);
        M3u8Merger.mergeCopy(getContext(), mergeData, this::onM3u8Merged);
    }

    protected void mergeMpd(MPDMergeData mergeData) {
        Plan.updateStatus(getTaskId(), Plan.Status_Merging);
        MpdMerger.merge(getContext(), mergeData, this::onMpdMerged);
    }

    /**
     * Callback from M3u8Merger; on success the merged file is recorded as the plan's target before
     * finishing.
     */
    private void onM3u8Merged(MergeResult result) {
        if (result.success) {
            Plan.updateTarget(getTaskId(), result.targetFile);
            finish();
        } else {
            this.fail(new IOException("merge m3u8 failed see the logs"));
        }
    }

    private void onMpdMerged(MergeResult result) {
        if (result.success) {
            Plan.updateTarget(getTaskId(), result.targetFile);
            finish();
        } else {
            this.fail(new IOException("merge mpd failed see the logs"));
        }
    }

    /**
     * 失败
     */
    protected void fail(Throwable e) {
        if (e != null) {
            e.printStackTrace();
            String msg = e.getMessage();
            // The message becomes the plan's remark only when it is non-empty, so an error with no
            // message keeps the previous remark.
            if (!StringUtils.isEmpty(msg)) {
                Plan.updateRemark(getTaskId(), msg);
            }
        }

        Plan.updateStatus(taskId, Plan.Status_Failed);
        // The subclass stop runs before removal, which clears its loop flags and, for the chunked
        // task, shuts its pool down.
        stop();
        service.removeTask(taskId, false);
    }

    /**
     * 完成
     */
    protected void finish() {
        Plan.updateStatus(taskId, Plan.Status_Finish);
        service.showCompleteNotification(Plan.getPlan(taskId));
        // The cache directory, with any range or manifest files, is deleted only on success; fail
        // leaves it for a later run to reuse.
        clearCache(getContext(), taskId);
        service.removeTask(taskId, false);
    }

    /**
     * 采集
     */
    protected void resolve() {
        Plan.updateStatus(taskId, Plan.Status_Resolution);
        service.showResolutionNotification(Plan.getPlan(taskId));
        service.removeTask(taskId, false);
    }

    /**
     * 开始
     */
    public abstract void start();

    /**
     * 暂停
     */
    public abstract void stop();

    /**
     * 汇报下载进度
     */
    protected void reportProgress() {
        // 下载进度更新
        ProgressInfo progressInfo = getProgressInfo();
        Plan.updateProgress(getTaskId(), progressInfo.getSpeed(), progressInfo.getProgress(), progressInfo.getProgressText());

        // 显示下载进度
        service.showProgressNotification(this);
    }

    /**
     * 获取下载位置
     */
    public static String getDownloadDir(Context context) {
        File dir;
        // Location "Downloads" selects the public Downloads folder; any other location selects the
        // app's own Downloads folder.
        if (DownloadLocation.current(context).name.equals("Downloads")) {
            dir = AppInfo.getPublicDir(context, Environment.DIRECTORY_DOWNLOADS);
        } else {
            dir = AppInfo.getAppDir(context, Environment.DIRECTORY_DOWNLOADS);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing slash lets callers append a file name directly.
        return dir.getAbsolutePath() + "/";
    }

    /**
     * 队列任务缓存
     */
    public static String getTaskDir(Context context, long taskId) {
        File custom = AppInfo.getPublicDir(context, Environment.DIRECTORY_DOWNLOADS);
        // Always under the public Downloads folder whatever the chosen location, e.g. task 42 uses
        // ".tasks/42/" there.
        File dir = new File(custom.getAbsolutePath() + "/.tasks/" + taskId + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/";
    }

    /**
     * 清理任务缓存
     */
    public static void clearCache(Context context, long taskId) {
        File dir = new File(getTaskDir(context, taskId));
        if (dir.exists() && dir.isDirectory()) {
            FileUtils2.deleteRecursively(dir);
        }
    }
}
