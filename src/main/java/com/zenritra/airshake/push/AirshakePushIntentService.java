/*
 * Turns each GCM callback from the base service into a Bundle holding a boolean flag for the event
 * plus its payload, and broadcasts it on the notifier action. The receiver base class tells events
 * apart by checking those flags, so each Bundle sets exactly one of them. Message payloads are
 * URL-decoded and stamped with an arrival time before they are sent on. The static HTML helper is
 * separate and returns the text that follows the first matching start tag.
 */
package com.zenritra.airshake.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenritra.airshake.logger.Logger;
import com.zenritra.airshake.push.gcm.GCMBaseIntentService;

import java.io.StringReader;
import java.net.URLDecoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AirshakePushIntentService extends GCMBaseIntentService {

	/**
	 * TAG
	 */
	private static final String TAG = AirshakePushIntentService.class.getSimpleName();

	public AirshakePushIntentService() { super("AirshakePushIntentService"); }

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Logger.d(TAG, ":onRegistered - Registration ID arrived!");
		Logger.d(TAG, ":onRegistered - regId :" + registrationId);
		
		// A fresh Bundle carries only the flag and the id, which the receiver then saves as the
		// SDK's registration id.
		Bundle extras = new Bundle();
		extras.putBoolean(PushConstants.Extra.EXTRA_REGISTERED, true);
		extras.putString(PushConstants.Extra.EXTRA_REGISTERED_ID, registrationId);
		
		sendBroadcastNotifier(extras);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Logger.d(TAG, "onUnregistered - regId: " + registrationId);
		
		Bundle extras = new Bundle();
		extras.putBoolean(PushConstants.Extra.EXTRA_UNREGISTERED, true);
		extras.putString(PushConstants.Extra.EXTRA_UNREGISTERED_ID, registrationId);
		
		sendBroadcastNotifier(extras);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Logger.d(TAG, "onMessage - context: " + context);
		
		// The incoming extras are reused, so every original GCM key also reaches the receiver,
		// with title and message under the keys they arrived on.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String title = extras.getString(PushConstants.Extra.EXTRA_PUSH_TITLE);
			String encodedMessage = extras.getString(PushConstants.Extra.EXTRA_PUSH_MESSAGE);
			String message = encodedMessage;
			
			// Missing or empty messages skip decoding, and a failed decode keeps the raw text. For
			// example, "Hello%20World" becomes "Hello World", and '+' also becomes a space.
			if (encodedMessage != null && !encodedMessage.equals("")) {
				try {
					Logger.d(TAG, "before decoding, message : " + encodedMessage);
					message = URLDecoder.decode(encodedMessage, "UTF-8");
					Logger.d(TAG, "after decoding, message : " + message);
				} catch (Exception e) { }
			}
				
			extras.putBoolean(PushConstants.Extra.EXTRA_PUSH_RECEIVED, true);
			extras.putString(PushConstants.Extra.EXTRA_PUSH_TITLE, title);
			extras.putString(PushConstants.Extra.EXTRA_PUSH_MESSAGE, message);
			// Arrival time is epoch milliseconds, sent as a string.
			extras.putString(PushConstants.Extra.EXTRA_PUSH_ARRIVAL_TIME, String.valueOf(System.currentTimeMillis()));
			
			sendBroadcastNotifier(extras);
		}
	}

	@Override
	protected void onError(Context context, String errorCode) {
		Logger.e(TAG, "onError - " + errorCode);
		
		Bundle extras = new Bundle();
		extras.putBoolean(PushConstants.Extra.EXTRA_ERROR, true);
		extras.putString(PushConstants.Extra.EXTRA_ERROR_CODE, errorCode);
		
		sendBroadcastNotifier(extras);
	}

	private void sendBroadcastNotifier(Bundle extras) {
		Intent intent = new Intent(PushConstants.Action.ACTION_PUSH_NOTIFIER);
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		intent.putExtras(extras);
		
		sendBroadcast(intent);
	}
	
	/**
	 * GCM을 통해서 받은 html 문자열을 파싱해서 원하는 태그를 찾아서 반환. <br />
	 * 탐색하려는 태그가 존재하지 않는다면 <code>null</code>을 반환
	 * 
	 * @param htmlStream html 문자열
	 * @param findTag 탐색할 태그 명칭 (P, br, title 등)
	 * @return 찾아낸 태그에 인접한 문자열
	 */
	public static String parserHtmlTag(String htmlStream, String findTag) {

		// Null or empty input skips parsing and returns null.
		int htmlStreamLength = htmlStream == null ? 0 : htmlStream.length();
		try {
			if (htmlStreamLength > 0) {
				boolean find = false;
				
				// 초기화 ///////////////
				XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
				XmlPullParser tagParser = parserCreator.newPullParser();
				tagParser.setInput(new StringReader(htmlStream));
		
				int parserEvent = tagParser.getEventType();
				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Tag names match without regard to case. The flag is never reset, so the
						// next TEXT event is returned even if it comes after the tag closes.
						if (tagParser.getName().equalsIgnoreCase(findTag)) {
							find = true;
						}
						break;
					case XmlPullParser.TEXT:
						if (find) {
							// For "<p>hi</p>" with findTag "P", this returns "hi".
							return tagParser.getText();
						}
						break;
		
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
					}
					
					parserEvent = tagParser.next();
				}
			}
		} catch (Exception e) { }

		// Reached when no tag matches or parsing throws.
		return null;
	}
}
