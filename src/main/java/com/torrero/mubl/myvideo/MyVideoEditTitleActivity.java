/*
 * Shows a centered popup on a transparent window background where the user edits a title passed in
 * through the launching Intent. onCreate reads the "title" and "mubl_id" extras in InitActivity,
 * then LoadLayout puts that title into the EditText and wires the buttons. OK sends the edited
 * text to the server as a PUT and finishes on success, while Cancel just finishes. Every button
 * press, background touch and Back press first hides the soft keyboard.
 */
package com.torrero.mubl.myvideo;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MyVideoEditTitleActivity extends StandardActivity implements OnClickListener {
	/**
	 * Defaults kept only if reading the extras throws; they are then replaced by whatever
	 * InitActivity reads.
	 */
	private String _title = "";
	private int _mublId = -1;
	
	private EditText ui_edtTitle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to be called before setContentView, which is why it comes first
		// here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setGravity(Gravity.CENTER);

		setContentView(R.layout.pop_edit_title);
		
		// InitActivity must run before LoadLayout, because LoadLayout copies _title into the
		// EditText.
		InitActivity();
		
		LoadLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applied on every resume, so the popup window always takes the screen size stored in
		// Commons.
		getWindow().setLayout(Commons.SCREEN_WIDTH, Commons.SCREEN_HEIGHT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void InitActivity() {
		Intent intent = getIntent();
		try {
			// getStringExtra returns null when the extra is absent, so _title can be null here
			// rather than the empty default.
			_title = intent.getStringExtra("title");
		} catch (Exception e) {
			_title = "";
		}
		try {
			// A missing "mubl_id" yields -1, which then goes unchanged into the request URL path.
			_mublId = intent.getIntExtra("mubl_id", -1);
		} catch (Exception e) {
			_mublId = -1;
		}
	}
	
	private void LoadLayout() {
		ui_edtTitle = (EditText) findViewById(R.id.edt_pop_edittitle_title);
		ui_edtTitle.setText(_title);
		
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.rly_pop_edittitle_bg);
		// Returning false leaves the touch unconsumed, so hiding the keyboard does not stop other
		// handling of the event.
		rLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				HideKeyBoard();
				return false;
			}
		});
		
		TextView txtCancel = (TextView) findViewById(R.id.txv_pop_edittitle_cancel);
		txtCancel.setOnClickListener(this);

		TextView txtOk = (TextView) findViewById(R.id.txv_pop_edittitle_ok);
		txtOk.setOnClickListener(this);
		
		TextView ui_txvPage = (TextView) findViewById(R.id.txv_pop_edittitle_page);
		ui_txvPage.setText("나의 영상");
	}

	/**
	 * Volley calls getParams when it builds the request body, so the title sent is the EditText
	 * text at send time, not at the time of this call.
	 */
	protected void RequestUpdateTitle() throws JSONException {
		String url = "https://home.videoapp.example/api/2.0/mubl/" + _mublId + "?acs=" + Commons.g_acs + "&platform=android";
		StringRequest strReq = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String json) {
				CloseProgress();
				// Commons.g_refreshDataType is static state shared across the app; it is set
				// before finish() so it is already in place when this popup closes.
				Commons.g_refreshDataType = 3;
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CloseProgress();
				
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("title", ui_edtTitle.getText().toString());
				return params;
			}
		};
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	
	@Override
	public void onClick(View v) {
		HideKeyBoard();

		switch (v.getId()) {
		case R.id.txv_pop_edittitle_cancel:
			finish();
			break;
		case R.id.txv_pop_edittitle_ok:
			// Only an empty string is rejected; a title of spaces passes the check and is sent.
			if (ui_edtTitle.getText().toString().length() == 0) {
				Toast.makeText(this, "제목을 입력해주세요", Toast.LENGTH_SHORT).show();
			} else {
				try {
					RequestUpdateTitle();
				} catch (Exception e) {

				}
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HideKeyBoard();
		}

		// Back is consumed, so it only hides the keyboard and never closes this popup; only Cancel
		// or a successful update does. Other keys go on to the system.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	private void HideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// ui_edtTitle stays null until LoadLayout runs, and the check skips hiding in that case.
		if (ui_edtTitle != null) {
			imm.hideSoftInputFromWindow(ui_edtTitle.getWindowToken(), 0);
		}
	}
}
