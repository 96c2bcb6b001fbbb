/*
 * Fetches the service status and shows its notice text and update time. onCreate shows a progress
 * indicator and sends a GET through the shared Volley queue. Both the success and the error
 * callbacks close the indicator and pass to ShowNotice, which shows a fixed "no notice" message
 * when the text is empty.
 */
package com.torrero.mubl.more;

import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;

import org.json.JSONObject;

/**
 * The service notice that GET status carries (the same call as InitActivity.CheckAppService).
 */
public class NoticeActivity extends StandardActivity {

	private TextView ui_txvDate = null;
	private TextView ui_txvMsg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);

		ui_txvDate = (TextView) findViewById(R.id.txv_notice_date);
		ui_txvMsg = (TextView) findViewById(R.id.txv_notice_msg);

		ShowProgress(getString(R.string.str_loading));
		LoadNotice();
	}

	private void LoadNotice() {
		String url = "http://home.service.example/api/2.0/status?platform=android&device_id=" + Commons.g_deviceId + "&version=" + Commons.g_appVersion;
		StringRequest strReq = new StringRequest(Request.Method.GET,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						CloseProgress();
						String msg = "";
						String updated = "";
						// If the reply is not JSON or lacks msg, both fields stay empty and the
						// "no notice" text is shown; if only updated is missing, msg is kept and
						// the date is left blank.
						try {
							JSONObject response = new JSONObject(json);
							msg = response.getString("msg");
							updated = response.getString("updated");
						} catch (Exception e) {
							e.printStackTrace();
						}
						ShowNotice(msg, updated);
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						CloseProgress();
						ShowNotice("", "");
					}
				});

		// Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	private void ShowNotice(String msg, String updated) {
		// Blank or whitespace-only text counts as no notice; for example, a msg of "  " shows the
		// fallback text and clears the date.
		if (msg == null || msg.trim().length() == 0) {
			ui_txvDate.setText("");
			ui_txvMsg.setText("공지사항이 없습니다.");
		} else {
			ui_txvDate.setText(updated);
			ui_txvMsg.setText(msg);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
