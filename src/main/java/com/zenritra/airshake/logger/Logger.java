/*
 * Static wrappers that pass each tag and message unchanged to android.util.Log at debug, error or
 * verbose level.
 */
package com.zenritra.airshake.logger;

import android.util.Log;

/**
 * Airshake's log, written to android.util.Log.
 */
public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
