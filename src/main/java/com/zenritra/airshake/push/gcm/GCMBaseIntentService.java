package com.zenritra.airshake.push.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zenritra.airshake.logger.Logger;

/**
 * Handles the push service's broadcasts that GCMBroadcastReceiver passes on: REGISTRATION (a new
 * id, an unregistration or an error) and RECEIVE (a message), each turned into one callback.
 */
public abstract class GCMBaseIntentService extends IntentService {

	private static final String TAG = GCMBaseIntentService.class.getSimpleName();

	/**
	 * @param name the worker thread's name
	 */
	protected GCMBaseIntentService(String name) {
		super(name);
	}

	/**
	 * Starts the intent service named className with the received intent.
	 */
	static void runIntentInService(Context context, Intent intent, String className) {
		Intent service = new Intent(intent);
		service.setClassName(context, className);
		context.startService(service);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		Logger.v(TAG, "onHandleIntent: " + action);

		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			} else {
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}

	/** The push service gave this registration id (already stored in GCMRegistrar). */
	protected abstract void onRegistered(Context context, String registrationId);

	/** The registration with this id was dropped (the stored id is cleared). */
	protected abstract void onUnregistered(Context context, String registrationId);

	/** A message arrived; its payload is in the intent's extras. */
	protected abstract void onMessage(Context context, Intent intent);

	/** Registering or unregistering failed with this error code. */
	protected abstract void onError(Context context, String errorId);
}
