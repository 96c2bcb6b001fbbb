// Stand-in for Google's push service (GCM in Google Services Framework): answers the app's REGISTER/UNREGISTER requests and delivers messages as broadcasts.
package com.google.android.gsf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.UUID;

/**
 * Started with a REGISTER or UNREGISTER request (extras "app": a PendingIntent of the asking app,
 * "sender": the sender id), it answers that app with a REGISTRATION broadcast carrying
 * "registration_id", "unregistered" or "error". It keeps one id per app until the app unregisters.
 * deliverMessage sends a message to a registered app as a RECEIVE broadcast.
 */
public class PushServiceStandIn extends Service {

	private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** ids given out, one per package */
	private static final String PREFERENCES = "push_service_standin";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleRequest(this, intent);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private static void handleRequest(Context context, Intent request) {
		PendingIntent app = request.getParcelableExtra("app");
		if (app == null) {
			return; // no one to answer
		}
		String packageName = app.getCreatorPackage();
		SharedPreferences ids = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

		Intent answer = new Intent(ACTION_REGISTRATION);
		if (ACTION_REGISTER.equals(request.getAction())) {
			String sender = request.getStringExtra("sender");
			if (sender == null || sender.length() == 0) {
				answer.putExtra("error", "INVALID_SENDER");
			} else {
				String regId = ids.getString(packageName, null);
				if (regId == null) {
					regId = UUID.randomUUID().toString();
					ids.edit().putString(packageName, regId).commit();
				}
				answer.putExtra("registration_id", regId);
			}
		} else if (ACTION_UNREGISTER.equals(request.getAction())) {
			ids.edit().remove(packageName).commit();
			answer.putExtra("unregistered", packageName);
		} else {
			return;
		}
		send(context, answer, packageName);
	}

	/**
	 * Sends a message (title, URL-encoded message) to the app of this context.
	 * @return false if that app is not registered, so nothing was sent
	 */
	public static boolean deliverMessage(Context context, String title, String message) {
		String packageName = context.getPackageName();
		if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).contains(packageName)) {
			return false;
		}
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		send(context, intent, packageName);
		return true;
	}

	private static void send(Context context, Intent intent, String packageName) {
		intent.setPackage(packageName);
		intent.addCategory(packageName);
		context.sendBroadcast(intent);
	}
}
