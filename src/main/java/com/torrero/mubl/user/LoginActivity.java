/*
 * Signs in with e-mail and password. LoginProc checks that both fields are filled and posts them
 * with the platform and device id. On a reply it can read, it stores the token and user in
 * Commons, saves the auto-login prefs and replaces itself with MainActivity. A reply it cannot
 * read, or a network error, shows one wrong-credentials dialog. SetLoginInfo and ShowMainPage are
 * package-level static helpers that RegisterActivity also uses.
 */
package com.torrero.mubl.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.InitActivity;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.common.Dlgs;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.preference.Preference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * E-mail login. The request is the one InitActivity.Login(0) sends; on success the state and the
 * prefs that InitActivity's auto-login reads are written, then the main page opens.
 */
public class LoginActivity extends StandardActivity {

	private EditText ui_edtEmail = null;
	private EditText ui_edtPassword = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		LoadLayout();
	}

	private void LoadLayout() {
		ui_edtEmail = (EditText) findViewById(R.id.edt_login_email);
		ui_edtPassword = (EditText) findViewById(R.id.edt_login_password);

		TextView ui_txvOk = (TextView) findViewById(R.id.txv_login_ok);
		ui_txvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginProc();
			}
		});

		// The intro finishes itself, so the register page is reached from here.
		TextView ui_txvRegister = (TextView) findViewById(R.id.txv_login_register);
		ui_txvRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
				finish();
			}
		});
	}

	private void LoginProc() {
		// The e-mail is trimmed, but the password is sent exactly as typed; it only has to hold
		// something other than spaces to pass the check below.
		final String email = ui_edtEmail.getText().toString().trim();
		final String password = ui_edtPassword.getText().toString();
		if (email.length() == 0) {
			Dlgs.simpleDlg(this, null, "이메일 주소를 입력하세요.", "확인");
			return;
		}
		if (password.trim().length() == 0) {
			Dlgs.simpleDlg(this, null, "비밀번호를 입력하세요.", "확인");
			return;
		}

		ShowProgress(getString(R.string.str_loading));
		String url = "https://home.service.example/api/2.0/user/login";
		StringRequest strReq = new StringRequest(Request.Method.POST,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						CloseProgress();
						try {
							// Any exception from reading the reply lands in the catch below, so a
							// successful HTTP reply without acs or user is reported as a failed
							// login.
							SetLoginInfo(LoginActivity.this, json, email, password);
							ShowMainPage(LoginActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
							Dlgs.simpleDlg(LoginActivity.this, null, "이메일 또는 비밀번호가 맞지 않습니다.", "확인");
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						CloseProgress();
						Dlgs.simpleDlg(LoginActivity.this, null, "이메일 또는 비밀번호가 맞지 않습니다.", "확인");
					}
				}){
			// Volley calls getParams to build the form body; the captured final locals make sure
			// the values checked above are the ones sent.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", "android");
				params.put("device_id", Commons.g_deviceId);
				params.put("email", email);
				params.put("password", password);
				return params;
			}
		};

		// Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * Reads a reply holding "acs" and "user" (login or register) into Commons, and writes the prefs
	 * that InitActivity's auto-login reads for an e-mail account.
	 */
	static void SetLoginInfo(Context ctx, String json, String email, String password) throws Exception {
		// acs is read first, so a reply without it throws before anything changes; if setUserInfo
		// throws, Commons.g_acs keeps the old token and no prefs are written.
		String acs = new JSONObject(json).getString("acs");
		InitActivity.setUserInfo(json);
		Commons.g_acs = acs;

		Preference.getInstance().putSharedPreference(ctx, "is_auto_login", true);
		// Each put commits on its own, so a failure partway through leaves only the earlier keys
		// written.
		Preference.getInstance().putSharedPreference(ctx, "login_type", 0);
		Preference.getInstance().putSharedPreference(ctx, "mubl_token", acs);
		Preference.getInstance().putSharedPreference(ctx, "email_login_id", email);
		Preference.getInstance().putSharedPreference(ctx, "email_login_pw", password);
	}

	static void ShowMainPage(StandardActivity act) {
		Intent goMain = new Intent(act, MainActivity.class);
		act.startActivity(goMain);
		// Finishing the caller after starting MainActivity takes the login or register screen off
		// the back stack.
		act.finish();
	}
}
