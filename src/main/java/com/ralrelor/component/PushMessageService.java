/*
 * Receives Firebase Cloud Messaging messages and logs each one as indented JSON. A message with a
 * notification payload becomes a local notification that uses the payload's title and body. Every
 * data key is copied as a string extra onto an intent addressed to NotificationClickReceiver, so a
 * data "action" key chooses what a tap does.
 */
package com.ralrelor.component;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.res2.IconRes;
import app.util.NotificationUtils;

public final class PushMessageService extends FirebaseMessagingService{
	
	private static final String TAG = PushMessageService.class.getSimpleName();
	
	@Override
	public void onMessageReceived(@NonNull RemoteMessage message){
		super.onMessageReceived(message);
		
		Log.d(TAG, "推送服务收到消息:" + JSON.toJSONString(message, true));
		
		// Data-only messages have no notification payload: nothing is shown.
		if (message.getNotification() == null) {
			return;
		}
		String title = message.getNotification().getTitle();
		String body = message.getNotification().getBody();
		
		Intent broadcast = new Intent(this, NotificationClickReceiver.class);
		for (String key : message.getData().keySet()){
			broadcast.putExtra(key, message.getData().get(key));
		}
		
		// Every push is posted with the same id, 1024, and the same "Push Message" label.
		NotificationUtils.showNotification(
			getApplicationContext(),
			1024,
			"Push Message",
			IconRes.notificationIcon,
			title,
			body,
			broadcast
		);
	}

}
