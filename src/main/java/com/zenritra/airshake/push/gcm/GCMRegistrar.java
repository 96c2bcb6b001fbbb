package com.zenritra.airshake.push.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zenritra.airshake.logger.Logger;

/**
 * Talks to the device's push service: sends it the register / unregister requests and keeps the
 * registration id it answers with (see GCMBaseIntentService) in its own preferences file.
 */
public final class GCMRegistrar {

	private static final String TAG = GCMRegistrar.class.getSimpleName();

	/** Requests to the push service, answered with a REGISTRATION broadcast */
	static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	/** Broadcasts from the push service */
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	static final String EXTRA_APP = "app";
	static final String EXTRA_SENDER = "sender";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "airshake_gcm";
	private static final String PROPERTY_REG_ID = "reg_id";
	private static final String PROPERTY_ON_SERVER = "on_server";

	private GCMRegistrar() { }

	/**
	 * Throws UnsupportedOperationException if no push service on the device takes registrations.
	 */
	public static void checkDevice(Context context) {
		if (findPushService(context) == null) {
			throw new UnsupportedOperationException("Device has no push service");
		}
	}

	/**
	 * Throws IllegalStateException if the app does not declare its C2D_MESSAGE permission or has
	 * no receiver for the push service's broadcasts.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
			Intent intent = new Intent(action);
			intent.setPackage(packageName);
			intent.addCategory(packageName);
			if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
				throw new IllegalStateException("No receiver for action " + action);
			}
		}
	}

	/**
	 * Asks the push service for a registration id; it answers with a REGISTRATION broadcast.
	 */
	public static void register(Context context, String senderId) {
		Intent intent = newRequest(context, ACTION_REGISTER);
		if (intent != null) {
			intent.putExtra(EXTRA_SENDER, senderId);
			context.startService(intent);
		}
	}

	/**
	 * Asks the push service to drop this app's registration; it answers with a REGISTRATION
	 * broadcast carrying "unregistered".
	 */
	public static void unregister(Context context) {
		Intent intent = newRequest(context, ACTION_UNREGISTER);
		if (intent != null) {
			context.startService(intent);
		}
	}

	/**
	 * @return the stored registration id, or "" if there is none
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/**
	 * Stores the id the push service gave ("" after unregistering). A new id is not yet known to
	 * the app's server.
	 */
	static void setRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (!regId.equals(getRegistrationId(context))) {
			editor.putBoolean(PROPERTY_ON_SERVER, false);
		}
		editor.putString(PROPERTY_REG_ID, regId).commit();
	}

	/**
	 * The request for the push service, addressed to the service that handles the action, with
	 * the app's identity as a PendingIntent; null if there is no such service.
	 */
	private static Intent newRequest(Context context, String action) {
		ResolveInfo service = findPushService(context);
		if (service == null) {
			Logger.e(TAG, "No push service for " + action);
			return null;
		}
		Intent intent = new Intent(action);
		intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
		intent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		return intent;
	}

	private static ResolveInfo findPushService(Context context) {
		return context.getPackageManager().resolveService(new Intent(ACTION_REGISTER), 0);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
