/*
 * Static front end over the download plan store and DownloadService. Each start, finish and stop
 * call first writes the new status on the Plan record, then sends the service an Intent carrying
 * an action name and the plan id, so the stored status changes before the service is asked to act.
 * Deletion stops the task, removes a local target file when asked, drops the plan and clears its
 * cache. Moving copies a local file to a user-picked document and deletes the original. A single
 * M3u8Helper is held statically for other code to fetch.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.DownloadService;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import app.select.NewTaskActivity;
import app.util.AndroidUtils;
import app.util.DocumentPicker;
import app.util.FileUtils2;
import app.util.StringUtils;
import app.util.TaskRunner;
import app.util.UiUtils;

/**
 * 下载管理器
 */
public final class DownloadManager {
    /**
     * Shared by all callers; stays null until setCallback is called.
     */
    private static M3u8Helper callback;

    public static void setCallback(M3u8Helper callback) {
        DownloadManager.callback = callback;
    }

    public static M3u8Helper getCallback() {
        return DownloadManager.callback;
    }

    public static void setAutoEndLive(boolean autoEnd) {
        KeyValueUtil.put("M3U8_Live_AutoEnd", autoEnd);
    }

    public static int getFinishedCount() {
        return Plan.getFinishTaskList().size();
    }

    // 添加计划
    public static void addAndStart(Activity activity, DownloadInfo info) {
        // The id returned by Plan.addPlan is the taskId sent to the service.
        long planId = Plan.addPlan(info);
        startTask(activity, planId);
    }

    // 删除计划
    public static void deletePlan(Context context, long planId, boolean deleteFile) {
        // Stopping first marks the plan failed and sends Stop before the record is removed.
        stopTask(context, planId);

        Plan plan = Plan.getPlan(planId);
        if (plan != null) {
            if (deleteFile && !StringUtils.isEmpty(plan.targetUri)) {
                // Only targets that are absolute file paths are deleted; any target not starting
                // with "/" keeps its file.
                if (plan.targetUri.startsWith("/")) { // file
                    File file = new File(plan.targetUri);
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                }
            }
            Plan.delete(planId);
        }
        // Runs even when no plan with this id exists, so the cache is cleared either way.
        DownloadTask.clearCache(context, planId);
    }

    public static void deleteAll(Context context, boolean deleteFile) {
        List<Plan> planList = Plan.getPlanList();
        // Goes through deletePlan, so each plan also gets its own Stop intent to the service.
        for (Plan plan : planList) {
            deletePlan(context, plan.getId(), deleteFile);
        }
    }

    // 开始下载
    public static void startTask(Context context, long planId) {
        Plan.updateStatus(planId, Plan.Status_Downloading);
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", "Start");
        intent.putExtra("taskId", planId);
        // Start uses a foreground-service start while finish and stop use startService; the status
        // is set to downloading before the Intent is sent.
        context.startForegroundService(intent);
    }

    public static void finishTask(Context context, long planId) {
        Plan.updateStatus(planId, Plan.Status_Merging);
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", "Finish");
        intent.putExtra("taskId", planId);
        context.startService(intent);
    }

    // 停止下载
    public static void stopTask(Context context, long planId) {
        // A stop is recorded with the failed status.
        Plan.updateStatus(planId, Plan.Status_Failed);
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", "Stop");
        intent.putExtra("taskId", planId);
        context.startService(intent);
    }

    public static void confirmDownload(BaseActivity activity, DownloadInfo downloadInfo, boolean ignoreQuickDialog, boolean allowAdd, Consumer<DownloadInfo> callback) {
        NewTaskActivity.startForResult(activity, downloadInfo, ignoreQuickDialog, allowAdd, callback);
    }

    // 在后台把文件复制到选定的 uri，成功后删除原文件
    private static void moveFile(BaseActivity activity, File file, Consumer callback, Uri toUri) {
        TaskRunner.TaskOptions taskOptions = new TaskRunner.TaskOptions();
        taskOptions.showDialog = true;
        taskOptions.message = "";
        TaskRunner.execute(activity, taskOptions, new TaskRunner.TaskCallback() {
            @Override
            public Object doInBackground(TaskRunner.LoadingTask task) {
                // Total size is formatted once; the dialog text then reads like "<copied> /
                // <total>".
                String fileSize = StringUtils.formatSize(file.length());
                try {
                    // Each progress callback from the copy is posted to the UI thread before the
                    // dialog text is updated.
                    FileUtils2.copyToUri(activity, file, toUri, size -> postProgress(activity, task, fileSize, size));
                    // The original is removed only after copyToUri returns without an IOException.
                    file.delete();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A non-null result signals failure and carries the message onFinished shows
                    // in the toast.
                    return e.getMessage();
                }
            }
            private static void postProgress(BaseActivity activity, TaskRunner.LoadingTask task, String fileSize, Long size) {
                UiUtils.runOnUiThread(activity, () -> showProgress(task, size, fileSize));
            }
            private static void showProgress(TaskRunner.LoadingTask task, Long size, String fileSize) {
                task.updateMessage(StringUtils.formatSize(size) + " / " + fileSize);
            }
            @Override
            public void onFinished(Object result) {
                if (result == null) {
                    callback.accept(toUri);
                } else {
                    Toast.makeText(activity, "move fail: " + result.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public static void moveToUserDir(BaseActivity activity, String targetUri, Consumer<Uri> callback) {
        // Only absolute file paths can be moved; any other target gets the same not-exists toast.
        if (!targetUri.startsWith("/")) {
            Toast.makeText(activity, "file not exists", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(targetUri);
        if (!file.exists()) {
            Toast.makeText(activity, "file not exists", Toast.LENGTH_SHORT).show();
            return;
        }
        // The user picks where to save; the suggested name and MIME type come from the original
        // file.
        DocumentPicker.createDocument(activity, FileUtils2.getMimeType(file.getName()), file.getName(), (uri) -> {
            moveFile(activity, file, callback, uri);
        });
    }

    public static void openFile(Context activity, long planId) {
        Plan plan = Plan.getPlan(planId);
        if (plan != null) {
            // Nothing happens for a missing plan or an empty target.
            if (!StringUtils.isEmpty(plan.targetUri)) {
                AndroidUtils.openFile(activity, plan.targetUri);
            }
        }
    }
}
