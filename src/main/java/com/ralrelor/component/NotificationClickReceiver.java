/*
 * Receives the broadcast sent when a notification is tapped and dispatches on its "action" string
 * extra. A missing or unrecognised action opens WelcomeActivity in a new task. The download
 * actions open the download list, open a finished file by its "uri" extra, stop a task, or delete
 * a task plan by its "taskId" extra.
 */
package com.ralrelor.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.download.DownloadManager;
import app.util.AndroidUtils;
import app.util.StringUtils;

public final class NotificationClickReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent){
        String action = intent.getStringExtra("action");
		if (StringUtils.isEmpty(action)){
			Intent launchIntent = new Intent(context, WelcomeActivity.class);
			// A receiver context is not an activity, so NEW_TASK is needed to start one from here.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
			return;
		}
		switch (action){
			case "DownloadContent":
				// Routes through launchWithParam so that the tablet or phone screen is chosen and
				// the download list opens from handleIntent.
				MainActivity.launchWithParam(context, LaunchParam.getOpenDownload());
				break;
            case "DownloadComplete":
                String uri = intent.getStringExtra("uri");
                if (!StringUtils.isEmpty(uri)) AndroidUtils.openFile(context, uri);
                break;
			case "DownloadStop":
				// A missing "taskId" extra reads as 0, and that value is passed on unchanged.
				long taskIdToStop = intent.getLongExtra("taskId", 0);
				DownloadManager.stopTask(context, taskIdToStop);
				break;
			case "DownloadDelete":
				long taskIdToDelete = intent.getLongExtra("taskId", 0);
				DownloadManager.deletePlan(context, taskIdToDelete, true);
				break;
			default:
				Intent defaultIntent = new Intent(context, WelcomeActivity.class);
				defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(defaultIntent);
		}
	}

}
