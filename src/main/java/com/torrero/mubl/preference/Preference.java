/*
 * Lazily creates a single instance that reads and writes typed values in one private
 * SharedPreferences file. Each call looks the file up through the Context it is given, so the
 * object itself holds no context.
 */
package com.torrero.mubl.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 앱 설정값 (SharedPreferences "mubl_preference").
 */
public class Preference {

	private static final String FILE_NAME = "mubl_preference";

	private static Preference mInstance = null;

	public static synchronized Preference getInstance()
	{
		if (mInstance == null)
			mInstance = new Preference();
		return mInstance;
	}

	private SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public boolean getSharedPreference(Context context, String key, boolean defValue)
	{
		return getPrefs(context).getBoolean(key, defValue);
	}

	public int getSharedPreference(Context context, String key, int defValue)
	{
		return getPrefs(context).getInt(key, defValue);
	}

	public String getSharedPreference(Context context, String key, String defValue)
	{
		// A key stored with a different type makes the getter throw ClassCastException.
		return getPrefs(context).getString(key, defValue);
	}

	public void putSharedPreference(Context context, String key, boolean value)
	{
		// commit writes synchronously and blocks until the file is stored; its boolean result is
		// ignored here.
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public void putSharedPreference(Context context, String key, int value)
	{
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public void putSharedPreference(Context context, String key, String value)
	{
		getPrefs(context).edit().putString(key, value).commit();
	}
}
