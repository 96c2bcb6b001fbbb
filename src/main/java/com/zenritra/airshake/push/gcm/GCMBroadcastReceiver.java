package com.zenritra.airshake.push.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenritra.airshake.AirshakeSDK;
import com.zenritra.airshake.logger.Logger;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = GCMBroadcastReceiver.class.getSimpleName();
	
	/**
	 * Hands every received GCM intent over to the intent service named by
	 * {@link #getGCMIntentServiceClassName(Context)}.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		Logger.v(TAG, "onReceive: " + intent.getAction());
		// Lets the SDK have a context when a GCM message starts the process before start() ran.
		// Later calls change nothing.
		AirshakeSDK.shared().setApplicationContext(context);

		String className = getGCMIntentServiceClassName(context);
		GCMBaseIntentService.runIntentInService(context, intent, className);
		// Reports RESULT_OK back to the ordered broadcast.
		setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
	}

	/**
	 * Gets the class name of the intent service that will handle GCM messages.
	 * 
	 * @param context
	 *            Local Context
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		// Subclasses may override this to route messages to another service. The value must be a
		// fully qualified class name.
		String className = "com.zenritra.airshake.push.AirshakePushIntentService";
		Logger.v(TAG, "GCM IntentService class: " + className);
		return className;
	}
	
	

}
