package com.torrero.mubl.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 공통 다이얼로그.
 */
public class Dlgs {

	/**
	 * 버튼 하나짜리 메시지 창. 버튼은 창을 닫는다.
	 */
	public static AlertDialog simpleDlg(Context context, String title, String msg, String button)
	{
		return oneBtnDlg(context, title, msg, button, null);
	}

	/**
	 * 버튼 하나짜리 메시지 창을 띄워 돌려준다. listener 가 null 이면 버튼은 창만 닫는다.
	 */
	public static AlertDialog oneBtnDlg(Context context, String title, String msg, String button, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
			builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(button, listener);
		return builder.show();
	}
}
