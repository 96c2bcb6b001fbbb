package com.torrero.mubl.logger;

import android.util.Log;

/**
 * android.util.Log 를 감싼 앱 로그.
 */
public class Logger {

	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}
}
