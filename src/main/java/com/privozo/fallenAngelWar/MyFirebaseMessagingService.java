/*
 * Handles Firebase Cloud Messaging events. A data payload schedules a MyJobService job through
 * FirebaseJobDispatcher. A notification payload is shown as a local notification that opens
 * UnityPlayerActivity when tapped. A new registration token is passed to
 * MainActivity.SetMessageToken.
 */
package com.privozo.fallenAngelWar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "MyFirebaseMsgService";

	private static final int PUSH_NOTIFICATION_ID = 1;
	private static final String PUSH_CHANNEL_ID = "zombies2018";
	private static final String PUSH_CHANNEL_NAME = "zombies";

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			// The data and notification checks are independent, so a message carrying both
			// schedules the job and also shows the notification.
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());
			scheduleJob();
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
			// 显示本地消息
			sendNotification(remoteMessage.getNotification().getBody());
		}
	}

	/**
	 * Schedule a job using FirebaseJobDispatcher.
	 */
	private void scheduleJob() {
		// Each call builds a new dispatcher. The job runs MyJobService, which only logs.
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
		Job myJob = dispatcher.newJobBuilder()
				.setService(MyJobService.class)
				.setTag("my-job-tag")
				.build();
		dispatcher.schedule(myJob);
	}

	private void handleNow() {
		Log.d(TAG, "Short lived task is done.");
	}

	/**
	 * Called when a new FCM token is generated.
	 */
	@Override
	public void onNewToken(String token) {
		// FCM calls this whenever a token is created or replaced, so MainActivity always receives
		// the current one.
		MainActivity.SetMessageToken(token);
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 */
	private void sendNotification(String messageBody) {
		// 新建通知管理器
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 and later need a channel before a notification can be posted. Creating a
		// channel with an existing id again does not add a duplicate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(PUSH_CHANNEL_ID, PUSH_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
			if (mNotificationManager != null) {
				mNotificationManager.createNotificationChannel(mChannel);
			}
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PUSH_CHANNEL_ID);
		Intent notifyIntent = new Intent(this, UnityPlayerActivity.class);

		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With FLAG_ONE_SHOT, the pending intent can be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
		builder.setContentTitle("message").setContentIntent(pendingIntent)
				.setContentText(messageBody)
				.setTicker("message")
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.app_icon)
				.setChannelId(PUSH_CHANNEL_ID)
				.setDefaults(Notification.DEFAULT_ALL);

		Notification notification = builder.build();
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (mNotificationManager != null) {
			// The fixed id means each new notification replaces the previous one instead of
			// stacking.
			mNotificationManager.notify(PUSH_NOTIFICATION_ID, notification);
		}
	}

	private void sendRegistrationToServer(String token) {
	}

}
