/*
 * Edits the user's one notification flag. The checkbox starts from Commons.g_user, and each click
 * sends a PUT with the current user name, e-mail and the new value. The server's reply is written
 * back into Commons.g_user. In every outcome the checkbox is then reset from that stored value, so
 * it shows what the server confirmed, or the old value after a failure.
 */
package com.torrero.mubl.more;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.common.Dlgs;
import com.torrero.mubl.constants.Commons;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The user's one setting: a notice when a video is converted. Saved with the same PUT user that
 * MoreFragment.ChangeProfile sends.
 */
public class SettingActivity extends StandardActivity {

	private CheckBox ui_chkNotification = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		ui_chkNotification = (CheckBox) findViewById(R.id.chk_setting_notification);
		// Any non-zero value counts as on.
		ui_chkNotification.setChecked(Commons.g_user.notification_converting_complete != 0);
		// A click (not setChecked) saves, so putting the old value back does not send again.
		ui_chkNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowProgress(getString(R.string.str_loading));
				// isChecked already reflects the toggle made by this click, so the new state is
				// what gets sent.
				ChangeNotification(ui_chkNotification.isChecked() ? 1 : 0);
			}
		});
	}

	private void ChangeNotification(final int value) {
		String url = "https://api.service.example/api/2.0/user?acs=" + Commons.g_acs;
		StringRequest strReq = new StringRequest(Request.Method.PUT,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						CloseProgress();
						try {
							JSONObject userobj = new JSONObject(json).getJSONObject("user");
							Commons.g_user.notification_converting_complete = userobj.getInt("notification_converting_complete");
						} catch (Exception e) {
							e.printStackTrace();
							Dlgs.simpleDlg(SettingActivity.this, null, "설정을 저장하지 못했습니다.", "확인");
						}
						// On a good reply this shows the server's value; after a parse failure
						// g_user is unchanged, so the box goes back to its earlier state.
						ui_chkNotification.setChecked(Commons.g_user.notification_converting_complete != 0);
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						CloseProgress();
						Dlgs.simpleDlg(SettingActivity.this, null, "설정을 저장하지 못했습니다.", "확인");
						ui_chkNotification.setChecked(Commons.g_user.notification_converting_complete != 0);
					}
				}){
			@Override
			protected Map<String, String> getParams() {
				// The form body carries the name and e-mail as Commons holds them now, plus the
				// new flag; for example, a checked box sends notification_converting_complete=1.
				Map<String, String> params = new HashMap<String, String>();
				params.put("acs", Commons.g_acs);
				params.put("username", Commons.g_user.user_name);
				params.put("email", Commons.g_user.email);
				params.put("notification_converting_complete", Integer.toString(value));
				return params;
			}
		};

		// Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
