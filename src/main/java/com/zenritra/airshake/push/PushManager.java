package com.zenritra.airshake.push;

import android.content.Context;

import com.zenritra.airshake.AirshakeSDK;
import com.zenritra.airshake.logger.Logger;
import com.zenritra.airshake.push.gcm.GCMRegistrar;

/**
 * Push Manager Class
 */
public class PushManager {
	
	/**
	 * TAG
	 */
	private static final String TAG = PushManager.class.getSimpleName();

	/**
	 * 단일 객체
	 */
	private static volatile PushManager mSharedInstance;
	
	/**
	 * Singleton pattern method
	 */
	public static PushManager shared() {
		// Same double-checked locking as AirshakeSDK.shared().
		if (mSharedInstance == null) {
			synchronized (PushManager.class) {
				if (mSharedInstance == null) {
					mSharedInstance = new PushManager();
				}
			}
		}
		
		return mSharedInstance;
	}
	
	/**
	 * GCM 등록
	 */
	public void register() {
		// The context comes from the SDK, so start() or GCMBroadcastReceiver must have set it
		// first.
		Context context = AirshakeSDK.shared().getApplicationContext();
		
		String registerId = GCMRegistrar.getRegistrationId(context);
		// Expects a non-null id, where empty means not yet registered with GCM.
		if (registerId.equals("")) {
			// Not registered yet, so register with GCM.
			GCMRegistrar.register(context, AirshakeSDK.shared().getSenderId());
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				// Skips registration.
				Logger.d(TAG, "Already registered to 3rd party server");
			} else {
				Logger.d(TAG, "register - regId : " + registerId);
				
				// When an id exists but the server flag is off, the flag is set and the id is
				// stored locally. No request is sent from here.
				GCMRegistrar.setRegisteredOnServer(AirshakeSDK.shared().getApplicationContext(), true);
				AirshakeSDK.shared().setRegistrationId(registerId);
			}
		}
	}
	
	/**
	 * GCM 에서 해제
	 */
	public void unregister() {
		GCMRegistrar.unregister(AirshakeSDK.shared().getApplicationContext());
		Logger.d(TAG, "Unregistered");
	}
	
	/**
	 * Device 가 GCM 을 사용할 수 있는 디바이스 인지 체크
	 */
	public void checkDevice() {
		GCMRegistrar.checkDevice(AirshakeSDK.shared().getApplicationContext());
	}

	/**
	 * App Manifest 파일의 권한 체크
	 */
	public void checkManifest() {
		GCMRegistrar.checkManifest(AirshakeSDK.shared().getApplicationContext());
	}
}
