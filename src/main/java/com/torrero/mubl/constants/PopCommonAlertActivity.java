/*
 * Shows a full-screen popup with an optional title and message taken from the intent. The OK view
 * closes it and reports RESULT_OK. The Back key finishes without setting a result, so the caller
 * sees RESULT_CANCELED.
 */
package com.torrero.mubl.constants;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;

/**
 * 공통 알림 팝업: extra "title", "content" 를 보이고 확인(RESULT_OK)이나 Back 으로 닫힌다.
 */
public class PopCommonAlertActivity extends StandardActivity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.activity_pop_common_alert);

		String title = getIntent().getStringExtra("title");
		String content = getIntent().getStringExtra("content");
		if (title != null)
			((TextView) findViewById(R.id.txv_pop_common_alert_title)).setText(title);
		if (content != null)
			((TextView) findViewById(R.id.txv_pop_common_alert_content)).setText(content);

		findViewById(R.id.txv_pop_common_alert_ok).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stretches the window to the screen size stored in Commons each time the popup resumes;
		// the transparent background set in onCreate lets the screen behind show around the
		// popup's content.
		getWindow().setLayout(Commons.SCREEN_WIDTH, Commons.SCREEN_HEIGHT);
	}

	@Override
	public void onClick(View v) {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
