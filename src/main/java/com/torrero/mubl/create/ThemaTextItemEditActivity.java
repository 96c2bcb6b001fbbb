/*
 * Lets the user edit a title and a description, each capped at a length passed in by the caller,
 * and returns them as the activity result. The caller supplies the title, content, title_length
 * and desc_length extras. InitActivity reads them, LoadLayout fills and limits the two fields, and
 * setTextCounter attaches live character counters that turn red at the limit. Save checks both
 * lengths again and returns RESULT_OK with title and content; cancel and back return
 * RESULT_CANCELED.
 */
package com.torrero.mubl.create;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.common.Dlgs;

/**
 * Create의 text, theme text를 수정하는 Activity
 *
 */
public class ThemaTextItemEditActivity extends StandardActivity implements View.OnClickListener {

	private TextView mTitleCountTxtV;
	private TextView mContentCountTxtV;

	private EditText ui_tvTitle = null;
	private EditText ui_edtContent = null;

	private String _title = "";
	private String _content = "";
	/**
	 * Maximum lengths come from the caller and default to 0 when absent; a limit of 0 makes the
	 * length filter reject all input.
	 */
	private int mTitleLength;
	private int mDescLength;

	private Animation mTextCountAnim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thema_textitem_edit_activity);

		InitActivity();
		LoadLayout();

		// Runs after LoadLayout, so the initial text set there does not pass through the watcher,
		// and the count labels stay as laid out until the first edit.
		setTextCounter(ui_tvTitle, mTitleCountTxtV, mTitleLength);
		setTextCounter(ui_edtContent, mContentCountTxtV, mDescLength);

		// The watcher reads mTextCountAnim only when the text changes, which can only happen after
		// this call.
		anim();
	}

	private void anim() {
		mTextCountAnim = AnimationUtils.loadAnimation(this, R.anim.text_count);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void InitActivity() {
		Intent intent = getIntent();
		// LoadLayout calls isEmpty on both strings, so the caller must pass title and content.
		_title = intent.getStringExtra("title");
		_content = intent.getStringExtra("content");

		mTitleLength = intent.getIntExtra("title_length", 0);
		mDescLength = intent.getIntExtra("desc_length", 0);
	}

	private void LoadLayout() {

		mTitleCountTxtV = (TextView) findViewById(R.id.txtv_title_count);
		ui_tvTitle = (EditText) findViewById(R.id.edt_txtitem_edit_title);

		mContentCountTxtV = (TextView) findViewById(R.id.txtv_content_count);
		ui_edtContent = (EditText) findViewById(R.id.edt_txtitem_edit_content);

		if (!_title.isEmpty()) ui_tvTitle.setText(_title);
		ui_tvTitle.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mTitleLength)});

		if (!_content.isEmpty()) ui_edtContent.setText(_content);
		ui_edtContent.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mDescLength)});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.txv_txtitem_edit_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.txv_txtitem_edit_save:
			String title = ui_tvTitle.getText().toString();
			String desc = ui_edtContent.getText().toString();

			// text validation check
			if (title.length() > mTitleLength) {
				Dlgs.simpleDlg(_context, null, "기본 제목의 제한 텍스트 수는 " + mTitleLength + "개 입니다.", "확인");
				return;
			}
			if (desc.length() > mDescLength) {
				Dlgs.simpleDlg(_context, null, "기본 설명의 제한 텍스트 수는 " + mDescLength + "개 입니다.", "확인");
				return;
			}

			// The result uses the same keys as the input, title and content.
			Intent data = new Intent();
			data.putExtra("title", title);
			data.putExtra("content", desc);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			setResult(RESULT_CANCELED);
			finish();
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * The label shows the current length, not what is left. It turns bold red and plays the count
	 * animation only when the length equals the limit exactly, for example 20 of 20; at 19 it
	 * returns to plain gray.
	 */
	private void setTextCounter(final EditText textEdt, final TextView countTxtV, final int maxLength) {
		textEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int length = textEdt.getText().length();
				//길이가 최대 길이에 도달하면 글자수를 빨간색으로 표시합니다.(기존 타이틀 색은 회색)
                if (maxLength == length) {
                		countTxtV.setTextColor(Color.parseColor("#aa0000"));
                		countTxtV.setTypeface(Typeface.DEFAULT_BOLD);
                		countTxtV.startAnimation(mTextCountAnim);
                }
                else {
                		countTxtV.setTextColor(Color.parseColor("#888888"));
                		countTxtV.setTypeface(Typeface.DEFAULT);
                }

				countTxtV.setText(""+length);
			}
		});
	}

}
