/*
 * Creates an e-mail account. RegisterProc checks the fields in this order: e-mail present, e-mail
 * well formed, name present, password not blank. It shows a dialog for the first check that fails,
 * then posts the fields with the platform and device id. A reply that LoginActivity.SetLoginInfo
 * can read signs the user in and opens the main page; anything else, or a network error, shows one
 * retry dialog.
 */
package com.torrero.mubl.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 * New e-mail account. A reply with "acs" and "user" is taken as a login (LoginActivity.SetLoginInfo).
 */
public class RegisterActivity extends StandardActivity {

	private EditText ui_edtEmail = null;
	private EditText ui_edtName = null;
	private EditText ui_edtPassword = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		LoadLayout();
	}

	private void LoadLayout() {
		ui_edtEmail = (EditText) findViewById(R.id.edt_register_email);
		ui_edtName = (EditText) findViewById(R.id.edt_register_name);
		ui_edtPassword = (EditText) findViewById(R.id.edt_register_password);

		TextView ui_txvOk = (TextView) findViewById(R.id.txv_register_ok);
		ui_txvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterProc();
			}
		});

		// The intro finishes itself, so the login page is reached from here.
		TextView ui_txvLogin = (TextView) findViewById(R.id.txv_register_login);
		ui_txvLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
				finish();
			}
		});
	}

	private void RegisterProc() {
		final String email = ui_edtEmail.getText().toString().trim();
		final String name = ui_edtName.getText().toString().trim();
		// Unlike the e-mail and name, the password is not trimmed, so leading or trailing spaces
		// stay part of it; " abc " passes the check and is sent with its spaces.
		final String password = ui_edtPassword.getText().toString();
		if (email.length() == 0) {
			Dlgs.simpleDlg(this, null, "이메일 주소를 입력하세요.", "확인");
			return;
		}
		if (!Commons.CheckEmailValid(email)) {
			Dlgs.simpleDlg(this, null, "이메일 주소를 정확히 입력하세요.", "확인");
			return;
		}
		if (name.length() == 0) {
			Dlgs.simpleDlg(this, null, "이름을 입력하세요.", "확인");
			return;
		}
		if (password.trim().length() == 0) {
			Dlgs.simpleDlg(this, null, "비밀번호를 입력하세요.", "확인");
			return;
		}

		ShowProgress(getString(R.string.str_loading));
		String url = "https://home.service.example/api/2.0/user";
		StringRequest strReq = new StringRequest(Request.Method.POST,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						CloseProgress();
						try {
							// The credentials typed here are saved as the auto-login e-mail and
							// password, so the new account is logged in without a second request.
							LoginActivity.SetLoginInfo(RegisterActivity.this, json, email, password);
							LoginActivity.ShowMainPage(RegisterActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
							Dlgs.simpleDlg(RegisterActivity.this, null, "회원가입에 실패했습니다.\n다시 시도해주세요", "확인");
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						CloseProgress();
						Dlgs.simpleDlg(RegisterActivity.this, null, "회원가입에 실패했습니다.\n다시 시도해주세요", "확인");
					}
				}){
			@Override
			protected Map<String, String> getParams() {
				// username is the trimmed name, under the same key SettingActivity sends when it
				// saves the profile.
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", "android");
				params.put("device_id", Commons.g_deviceId);
				params.put("email", email);
				params.put("username", name);
				params.put("password", password);
				return params;
			}
		};

		// Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
}
