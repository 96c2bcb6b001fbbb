/*
 * Receives pushes through the library's broadcast receiver base class. Registration events and
 * errors are only logged. Each message becomes a notification whose title and text come from the
 * push extras. Tapping the notification starts InitActivity in a new task and clears the
 * notification.
 */
package com.torrero.mubl.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torrero.mubl.InitActivity;
import com.torrero.mubl.R;
import com.torrero.mubl.logger.Logger;
import com.zenritra.airshake.push.AirshakePushBroadcastReceiver;
import com.zenritra.airshake.push.PushConstants;

/**
 * The app's push receiver: shows each push message as a notification that opens the app.
 * The base class stores the registration id.
 */
public class MublPushReceiver extends AirshakePushBroadcastReceiver {

	private static final String TAG = MublPushReceiver.class.getSimpleName();

	/**
	 * Every message is posted with this same id, so a new push replaces one still showing instead
	 * of stacking beside it.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Logger.d(TAG, "onRegistered - regId : " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Logger.d(TAG, "onUnregistered - regId : " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Bundle extras) {
		String title = extras.getString(PushConstants.Extra.EXTRA_PUSH_TITLE);
		String message = extras.getString(PushConstants.Extra.EXTRA_PUSH_MESSAGE);

		Intent intent = new Intent(context, InitActivity.class);
		// NEW_TASK is needed because the start comes from a receiver's context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_push)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	protected void onError(Context context, String errorCode) {
		Logger.e(TAG, "onError - " + errorCode);
	}
}
