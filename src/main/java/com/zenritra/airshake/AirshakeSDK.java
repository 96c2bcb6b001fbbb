package com.zenritra.airshake;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenritra.airshake.push.PushManager;

/**
 * Airshake SDK Starter Class
 */
public class AirshakeSDK {

	/**
	 * 单例.
	 */
	private static volatile AirshakeSDK mSharedInstance;
	
	/**
	 * Context
	 */
	private Context mContext;
	
	/**
	 * Sender Id
	 */
	private String mSenderId;
	
	/**
	 * Registration Id
	 */
	private String mRegistrationId;
	
	/**
	 * Singleton method. <br />
	 * Returns shared AirshakeSDK instance
	 * @return AirshakeSDK instance
	 */
	public static AirshakeSDK shared() {
		// Double-checked locking. The volatile field lets threads that skip the lock see a fully
		// built instance.
		if (mSharedInstance == null) {
			synchronized (AirshakeSDK.class) {
				if (mSharedInstance == null) {
					mSharedInstance = new AirshakeSDK();
				}
			}
		}
		
		return mSharedInstance;
	}
	
	/**
	 * Start Airshake SDK
	 * @param applicationContext {@link Context}
	 * @param senderId the GCM sender id
	 */
	public void start(Context applicationContext, String senderId) {
		// The context must be set before setSenderId, which reads preferences through it.
		setApplicationContext(applicationContext);
		setSenderId(senderId);
		
		/* Push Manager 시작 */
		getPushManager().register();
	}
	
	/**
	 * Only the first call takes effect, like an initialize method
	 * @param applicationContext Application {@link Context}
	 */
	public void setApplicationContext(Context applicationContext) {
		// Later calls are ignored, so the first context given stays for the life of this
		// singleton.
		if (mContext == null) {
			mContext = applicationContext;
		}
	}
	
	public Context getApplicationContext() { return mContext; }
	
	/**
	 * It can be called for changing sender id
	 * @param senderId the GCM sender id
	 */
	public void setSenderId(String senderId) {
		// Preferences are written only when the id differs from the cached one. commit() writes
		// synchronously before the cache is updated.
		if (mSenderId == null || !mSenderId.equals(senderId)) {
			SharedPreferences sp = mContext.getSharedPreferences(
					AirshakeConstants.Preference.FILE_NAME, 
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(AirshakeConstants.Preference.SENDER_ID, senderId);
			editor.commit();
			
			mSenderId = senderId;
		}
	}
	
	/**
	 * Loads lazily from preferences on first read and returns null if nothing is stored. The
	 * context must be set first.
	 */
	public String getSenderId() {
		if (mSenderId == null) {
			SharedPreferences sp = mContext.getSharedPreferences(
					AirshakeConstants.Preference.FILE_NAME, 
					Context.MODE_PRIVATE);
			
			mSenderId = sp.getString(AirshakeConstants.Preference.SENDER_ID, null);
		}
		
		return mSenderId;
	}
	
	/**
	 * Same rule as the sender id: an unchanged value is not written again.
	 */
	public void setRegistrationId(String registrationId) {
		if (mRegistrationId == null || !mRegistrationId.equals(registrationId)) {
			SharedPreferences sp = mContext.getSharedPreferences(
					AirshakeConstants.Preference.FILE_NAME, 
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(AirshakeConstants.Preference.REGISTRATION_ID, registrationId);
			editor.commit();
			
			mRegistrationId = registrationId;
		}
	}
	
	public String getRegistrationId() {
		if (mRegistrationId == null) {
			SharedPreferences sp = mContext.getSharedPreferences(
					AirshakeConstants.Preference.FILE_NAME, 
					Context.MODE_PRIVATE);
			
			mRegistrationId = sp.getString(AirshakeConstants.Preference.REGISTRATION_ID, null);
		}
		
		return mRegistrationId;
	}
	
	public static String getVersion() { return AirshakeConstants.Version.VERSION_LIBRARY; }
	
	public PushManager getPushManager() { return PushManager.shared(); }
	
}
