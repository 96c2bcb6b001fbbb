/*
 * Static helpers: empty and digit checks on strings, a short toast, and a dp-to-pixel conversion
 * handed to Commons.
 */
package com.torrero.mubl.utils;

import android.content.Context;
import android.widget.Toast;

import com.torrero.mubl.constants.Commons;

/**
 * 공통 유틸.
 */
public class Utils {

	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	public static boolean isNumeric(String str)
	{
		// Only one or more digits match, so "", "-5" and "1.5" all give false.
		return str != null && str.matches("\\d+");
	}

	public static void shortToast(Context context, String msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static int getPixel(Context context, int dp)
	{
		return Commons.GetPixelValueFromDp(context, dp);
	}
}
