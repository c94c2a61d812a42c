/*
 * Foreground service that runs download tasks keyed by plan id. It is driven by intents whose
 * "action" extra is Start, Stop or Finish and whose "taskId" extra names the plan. startTask loads
 * the stored Plan, picks a task class from plan.type, registers the task in the tasks map and
 * starts it. stopTask and finishTask end a task, and removeTask drops its entry, cancels its
 * progress notification and stops the service once no task is left. Notification ids are split
 * three ways: Integer.MAX_VALUE for the service itself, the task id for progress, and
 * Integer.MAX_VALUE minus the task id for completion and resolution prompts.
 */
package com.valretro.download.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valretro.download.core.ChunkedDownloadTask;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.LiveDownloader;
import com.valretro.download.core.M3U8LiveTask;
import com.valretro.download.core.M3u8Downloader;
import com.valretro.download.core.MpdDownloader;
import com.valretro.download.core.Plan;
import com.valretro.download.core.SimpleDownloadTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.pro.NotificationIcons;
import app.util.AppInfo;
import app.util.NotificationUtils;
import app.util.StringUtils;

public final class DownloadService extends Service {
    private static final String logTag = DownloadService.class.getSimpleName();
    /**
     * Running tasks, by plan id. An entry means the task was started and not yet stopped, finished
     * or removed; startTask uses its presence to ignore a repeated Start.
     */
    private final Map<Long,DownloadTask> tasks = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "下载服务创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("action");
        // A missing taskId extra reads as 0.
        long taskId = intent.getLongExtra("taskId", 0);
        // An intent with no action, or with an unknown one, stops the service instead of running a
        // command.
        if(StringUtils.isEmpty(action)){
            stopSelf();
            return START_NOT_STICKY;
        }

        switch (action){
            case "Start": startTask(taskId); break;
            case "Stop": stopTask(taskId); break;
            case "Finish": finishTask(taskId); break;

            default: stopSelf(); return START_NOT_STICKY;
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "下载服务被杀死");
        stopForeground(true);

        // stopTask removes each entry while this loop walks the key set; ConcurrentHashMap's
        // iterator tolerates that, so every running task gets its stop call.
        for(Long taskId : tasks.keySet()){
            stopTask(taskId);
        }

        tasks.clear();
        System.exit(0);
    }

    //------------------------------------------------------------------------------------------
    //                         以  Plan  对 象为执行单元
    //------------------------------------------------------------------------------------------


    //开始下载
    private synchronized void startTask(long taskId){
        // The foreground notification is posted on every Start, before the early returns for an
        // already running task or a missing plan.
        showForegroundNotification();

        DownloadTask task = tasks.get(taskId);
        if (task != null) {
            // A second Start for a running task leaves the service and the task running.
            return;//在下载中,返回
        }

        Plan plan = Plan.getPlan(taskId);
        // If the plan was deleted before its task could start, the whole service is stopped.
        if(null == plan){
            stopSelf();
            return;
        }

        // Plan.type picks the implementation; Type_Common and any unlisted type fall through to
        // SimpleDownloadTask.
        switch (plan.type){
            case Plan.Type_Mpd_Live: task = new LiveDownloader(this, plan.getId()); break;
            case Plan.Type_Mpd: task = new MpdDownloader(this, plan.getId()); break;
            case Plan.Type_Parallel: task = new ChunkedDownloadTask(this, plan.getId()); break; //划分多线程下载
            case Plan.Type_M3U8_Live: task = new M3U8LiveTask(this, plan.getId()); break;
            case Plan.Type_M3U8: task = new M3u8Downloader(this, plan.getId()); break;
            default: task = new SimpleDownloadTask(this, plan.getId()); break;
        }

        // The task is registered before start so a Stop or Finish arriving meanwhile can find it.
        tasks.put(taskId, task);

        Log.d(logTag, "创建任务" + task + ", taskId=" + task.getTaskId());
        task.start();

        // Posts the first progress notification at once. showProgressNotification skips it unless
        // the plan is still Downloading and the task is still registered.
        showProgressNotification(task);
    }


    /**
     * Stops a running task, then removeTask cancels its notification and stops the service if it
     * was the last. A Stop for a task that isn't running still cancels the notification. If the
     * plan no longer exists, the task's cached files are cleared too.
     */
    private synchronized void stopTask(long taskId){

        DownloadTask task = tasks.get(taskId);
        if (task != null) {
            task.stop();
        }

        removeTask(taskId, false);

        Plan plan = Plan.getPlan(taskId);
        if(null == plan){
            DownloadTask.clearCache(this, taskId);
        }
    }


    /**
     * With restart true, this calls startTask, which builds a fresh task object because the entry
     * was just removed. The nested call works because Java monitors are reentrant. Otherwise the
     * service stops itself once the map is empty.
     */
    public synchronized void removeTask(long taskId, boolean restart){
        tasks.remove(taskId);
        NotificationUtils.cancelNotification(this, toNotificationId(taskId));
        Log.d(logTag,"下载服务取消通知:" + taskId);
        if (restart) {
            startTask(taskId);
        } else {
            if (tasks.isEmpty()) {
                Log.d(logTag,"停止下载服务");
                stopSelf();
            } else {
                Log.d(logTag,"删除正在下载任务:" + taskId + ", 当前下载任务池:" + tasks.size());
            }
        }
    }

    /**
     * Removes the task and, for the two live types, asks it to end the live recording through
     * finishLive. For any other type the entry is only dropped from the map; its notification and
     * the service are left as they are.
     */
    private synchronized void finishTask(long taskId){
        DownloadTask task = tasks.remove(taskId);
        if(task == null){
            return;
        }

        if(task instanceof M3U8LiveTask){
            ((M3U8LiveTask) task).finishLive();
            return;
        }

        if(task instanceof LiveDownloader){
            ((LiveDownloader) task).finishLive();
            return;
        }
    }


    /**
     * Converts through a string, so a task id outside the int range throws NumberFormatException;
     * id 42 gives 42.
     */
    private int toNotificationId(long taskId){
        return Integer.parseInt(taskId + "");
    }

    /**
     * Builds an explicit intent for the class named by the manifest meta-data
     * download_notification_class. The class name is also the action, and the command goes in the
     * "action" extra. Returns null if the class cannot be loaded.
     */
    private Intent buildIntent(String action){
        Intent intent = null;
        String name = AppInfo.getMetaString(this, "download_notification_class", null);
        try {
            intent = new Intent(this, Class.forName(name));
            intent.setAction(name);
            intent.putExtra("action", action);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return intent;
    }

    //显示前台下载服务通知
    private synchronized void showForegroundNotification(){
        // Channels are created only when missing, so changes to these settings don't reach a
        // channel that already exists on the device.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int icon = NotificationIcons.serviceIcon;

        NotificationChannel channel = manager.getNotificationChannel("DownloadService");
        if(channel == null){
            channel = new NotificationChannel("DownloadService", "DownloadService",  NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            manager.createNotificationChannel(channel);
        }


        Notification.Builder builder = new Notification.Builder(this, "DownloadService");
        builder.setSmallIcon(icon);
        builder.setContentTitle("Download Service");
        builder.setContentText("running in background");

        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        // Integer.MAX_VALUE keeps the service notification apart from per-task ids. For task 5 the
        // progress id is 5 and the completion id is 2147483642.
        startForeground(Integer.MAX_VALUE, notification);
    }



    //显示通知
    public synchronized void showCompleteNotification(Plan plan){
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        int iconId = NotificationIcons.completeIcon;
        String title = "Download Complete";
        String content = plan.fileName;

        Intent intent = buildIntent("DownloadComplete");
        intent.putExtra("uri", plan.targetUri);

        NotificationChannel channel = manager.getNotificationChannel("DownloadComplete");
        if(channel == null){
            channel = new NotificationChannel("DownloadComplete", "DownloadComplete",  NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(this, "DownloadComplete");
        builder.setSmallIcon(iconId);
        builder.setContentTitle(title);
        builder.setContentText(content);

        // This is the same id the resolution prompt uses for this plan, so either notice replaces
        // the other.
        int notifyId = Integer.MAX_VALUE - toNotificationId(plan.getId());
        // The request code is the notification id, so each task's notification opens its own file;
        // FLAG_CANCEL_CURRENT makes a newer one for the same task replace the older pending intent.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        builder.setCategory(Notification.CATEGORY_MESSAGE);

        builder.setAutoCancel(true);

        Notification notification = builder.build();
        manager.notify(notifyId, notification);
    }


    /**
     * Can be called again to refresh one task's progress notification. It does nothing once the
     * plan is gone or no longer Downloading, or once the task has left the map. That keeps a late
     * refresh from bringing back a notification that removeTask cancelled.
     */
    public synchronized void showProgressNotification(DownloadTask task){
        //判断plan是否过期
        Plan plan = Plan.getPlan(task.getTaskId());
        if(plan ==null || !plan.status.equals(Plan.Status_Downloading)){
            return;
        }

        if(tasks.get(task.getTaskId())==null){
            return;
        }

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        int iconId = NotificationIcons.progressIcon;
        String url = plan.url;
        // Titles longer than 32 characters are cut to 32 plus "...", so a 50-character URL shows
        // as 35 characters.
        if(url.length() > 32){
            url = url.substring(0, 32) + "...";
        }

        String type = "File Download";
        // Only the two M3U8 task classes get their own label; MPD, live MPD, chunked and simple
        // tasks show File Download.
        if(task instanceof  M3u8Downloader){
            type = "M3U8 Download";
        } else if(task instanceof  M3U8LiveTask){
            type = "Live Stream Download";
        }

        String progress = task.getProgressInfo().getProgressText();
        int progressPercent = task.getProgressInfo().getProgress();

        Intent intent = this.buildIntent("DownloadContent");
        // One pending intent for all tasks, kept valid so an older task's notification still opens.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 9999, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = "DownloadContent";
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if(channel == null){
            channel = new NotificationChannel(channelId, channelId,  NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            manager.createNotificationChannel(channel);
        }


        Notification.Builder builder = new Notification.Builder(this, channelId);
        builder.setSmallIcon(iconId);
        builder.setContentTitle(url);
        builder.setSubText(type);
        builder.setContentText(progress);


        // getProgress is used as a percent against a maximum of 100.
        builder.setProgress(100, progressPercent, false);
        builder.setContentIntent(contentIntent);

        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setShowWhen(false);

        builder.setAutoCancel(false);


        //增加操作
        intent = this.buildIntent("DownloadStop");
        intent.putExtra("taskId", task.getTaskId());
        // Stop and Delete take request codes from the taskId, so each task has its own pending intents.
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, -2 * toNotificationId(task.getTaskId()), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.addAction(0, "Stop", stopIntent );


        intent = this.buildIntent("DownloadDelete");
        intent.putExtra("taskId", task.getTaskId());
        PendingIntent deleteIntent = PendingIntent.getBroadcast(this, -2 * toNotificationId(task.getTaskId()) - 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.addAction(0, "Delete", deleteIntent );


        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR; //常驻通知栏/取消自动清除
        // This is the id removeTask cancels, and each refresh replaces the task's previous
        // progress notification.
        int notifyId = toNotificationId(task.getTaskId());
        manager.notify(notifyId, notification);
    }



    //显示通知
    public synchronized void showResolutionNotification(Plan plan){
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        int iconId = NotificationIcons.completeIcon;
        String title = "Select Resolution";
        String content = plan.url;

        Intent intent = buildIntent("DownloadContent");

        String channelId = "DownloadComplete";
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if(channel == null){
            channel = new NotificationChannel(channelId, channelId,  NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(this, channelId);
        builder.setSmallIcon(iconId);
        builder.setContentTitle(title);
        builder.setContentText(content);

        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 7777, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        builder.setCategory(Notification.CATEGORY_MESSAGE);

        builder.setAutoCancel(true);

        Notification notification = builder.build();
        int notifyId = Integer.MAX_VALUE - toNotificationId(plan.getId());
        manager.notify(notifyId, notification);
    }
}
