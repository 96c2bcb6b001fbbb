package com.zenritra.airshake.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenritra.airshake.AirshakeSDK;
import com.zenritra.airshake.logger.Logger;

/**
 * Subclasses receive the notifier broadcasts from AirshakePushIntentService through the four
 * callbacks. onReceive is final, so this dispatch always runs.
 */
public abstract class AirshakePushBroadcastReceiver extends BroadcastReceiver {

	/**
	 * TAG
	 */
	private static final String TAG = AirshakePushBroadcastReceiver.class.getSimpleName();
	
	/**
	 * Receives the notifier broadcast sent by the push intent service and
	 * dispatches it to the matching callback.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive: " + intent.getAction());
		if (intent.getAction().equals(PushConstants.Action.ACTION_PUSH_NOTIFIER)) {

			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The flags are checked in this order and only the first true one is dispatched. A
				// flag missing from the Bundle reads as false.
				if (extras.getBoolean(PushConstants.Extra.EXTRA_REGISTERED)) {
					Logger.d(TAG, "onReceive - Registered");
					
					String regId = intent.getStringExtra(PushConstants.Extra.EXTRA_REGISTERED_ID);
					onRegistered(context, regId);
					
					// The id is stored after the subclass callback, so getRegistrationId called
					// inside onRegistered still returns the previous value.
					AirshakeSDK.shared().setRegistrationId(regId);
				} else if (extras.getBoolean(PushConstants.Extra.EXTRA_UNREGISTERED)) {
					Logger.d(TAG, "onReceive - Unregistered");
					
					String regId = intent.getStringExtra(PushConstants.Extra.EXTRA_UNREGISTERED_ID);
					onUnregistered(context, regId);
				} else if (extras.getBoolean(PushConstants.Extra.EXTRA_PUSH_RECEIVED)) {
					Logger.d(TAG, "onReceive - Message received");
					// The whole bundle is passed, including the decoded message and the arrival
					// time added by the intent service.
					onMessage(context, extras);
					
				} else if (extras.getBoolean(PushConstants.Extra.EXTRA_ERROR)) {
					Logger.d(TAG, "onReceive - Error");
					
					String errorCode = intent.getStringExtra(PushConstants.Extra.EXTRA_ERROR_CODE);
					onError(context, errorCode);
				} else {
					Logger.d(TAG, "onReceive - Unknown extras");
				}
			} else {
				Logger.d(TAG, "onReceive - Extras is null");
			}
		}
	}

	/**
	 * Receive Registered ID
	 * @param context Applicaion {@link Context}
	 * @param registrationId Registration ID
	 */
	protected abstract void onRegistered(Context context, String registrationId);

	/**
	 * Receive Unregitered registration ID
	 * @param context Applicaion {@link Context}
	 * @param registrationId Registration ID
	 */
	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * Messages are received
	 * @param context Context
	 * @param extras Push Message
	 */
	protected abstract void onMessage(Context context, Bundle extras);

	/**
	 * Error occured
	 * @param context Application {@link Context}
	 * @param errorCode ErrorCode
	 */
	protected abstract void onError(Context context, String errorCode);

}
