package com.torrero.mubl.constants;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Patterns;
import android.util.TypedValue;

import com.torrero.mubl.editing.EditingCreateVideoFragment;
import com.torrero.mubl.models.MUser;
import com.torrero.mubl.utils.DataBaseHelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 앱 전역 값과 공통 함수.
 */
public class Commons {

	public static String g_acs = "";					// server access token
	public static MUser g_user = new MUser();
	public static String g_appPath;						// app folder, ends with "/"
	public static String g_appVersion;
	public static String g_version;
	public static String g_deviceId;

	public static SQLiteDatabase g_SqliteDb = null;
	public static DataBaseHelper g_DbHelper = null;

	public static Object g_transObj = null;				// object handed from one screen to the next
	public static Handler g_handler = null;
	public static int g_refreshDataType = 0;			// what MainActivity reloads on resume
	public static EditingCreateVideoFragment g_editingCreateVideoFragment = null;
	public static String g_curMyAlbumName = "";
	public static int g_create_page_index = 0;
	public static int g_myvideo_page_index = 0;

	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static int STATUSBAR_HEIGHT;

	public static void SetMyVideoPageIndex(int index)
	{
		g_myvideo_page_index = index;
	}

	public static int GetPixelValueFromDp(Context context, float dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static String RemoveSpaceInString(String str)
	{
		return str.replace(" ", "");
	}

	/**
	 * Server date ("yyyy-MM-dd HH:mm:ss", or "yyyy/MM/dd" as the app sends it) to the app's "yy/MM/dd".
	 */
	public static String ChangeDateFormat(String date)
	{
		String[] patterns = { "yyyy-MM-dd", "yyyy/MM/dd" };
		for (String pattern : patterns) {
			Date d = new SimpleDateFormat(pattern, Locale.US).parse(date, new ParsePosition(0));
			if (d != null)
				return new SimpleDateFormat("yy/MM/dd", Locale.US).format(d);
		}
		return date;
	}

	/**
	 * Image url of the size wanted: 0 = small (list icon), 1 = medium (card).
	 */
	public static String GetImagePathWithSize(String path, int size)
	{
		if (path == null || path.length() == 0)
			return path;
		return path + (path.contains("?") ? "&" : "?") + "size=" + (size == 0 ? "small" : "medium");
	}

	/**
	 * Seconds as text ("125.6") to "mm:ss", rounded; no number gives "00:00".
	 */
	public static String ConvertDoubleToTime(String seconds)
	{
		long time = 0;
		try {
			time = Math.round(Double.parseDouble(seconds));
		} catch (Exception e) {
		}
		return String.format(Locale.US, "%02d:%02d", time / 60, time % 60);
	}

	/**
	 * Milliseconds to "mm:ss".
	 */
	public static String ConvertIntToTime(int millis)
	{
		int time = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", time / 60, time % 60);
	}

	public static boolean CheckEmailValid(String email)
	{
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
