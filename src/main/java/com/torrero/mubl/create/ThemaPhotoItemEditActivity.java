/*
 * Edits the caption of one photo and returns it to the caller. onCreate reads the photo URL,
 * current text and maximum length from the intent, shows the full-size photo, and caps the text
 * field at that length. It also attaches a live character counter, which turns white and bold and
 * animates when the limit is reached. Save returns the text as the "content" extra with RESULT_OK,
 * while Back finishes with RESULT_CANCELED.
 */
package com.torrero.mubl.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.common.Dlgs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ThemaPhotoItemEditActivity extends StandardActivity implements
		View.OnClickListener {

	private ImageView ui_imvImage = null;
	private EditText ui_edtContent = null;
	private TextView mCountTxtV;

	private Animation mTextCountAnim;

	private String _photoUrl = "";
	private String _content = "";
	private int mDescLength;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thema_photoitem_edit_activity);

		// InitActivity must run before LoadLayout, which uses the extras for the image, the
		// initial text and the length filter.
		InitActivity();
		LoadLayout();
		setTextCounter(ui_edtContent, mCountTxtV,mDescLength);
		anim();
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
		_photoUrl = intent.getStringExtra("photoURL");
		_content = intent.getStringExtra("content");
		// Without a desc_length extra the limit is 0, and the LengthFilter then rejects all input.
		mDescLength = intent.getIntExtra("desc_length", 0);
	}

	private void LoadLayout() {
		ui_imvImage = (ImageView) findViewById(R.id.imv_photoitem_edit_photo);
		ui_edtContent = (EditText) findViewById(R.id.edt_photoitem_edit_desc);

		mCountTxtV = (TextView) findViewById(R.id.txtv_count);

		ShowImage();
		ui_edtContent.setText(_content);		
		ui_edtContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mDescLength) });		
	}

	private void anim() {
		mTextCountAnim = AnimationUtils.loadAnimation(this, R.anim.text_count);
	}

	/**
	 * Back is consumed (returns true) after cancelling. Other keys fall through to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				setResult(RESULT_CANCELED);
				finish();
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imv_photoitem_edit_rotate:
			// The rotate button only shows a simple dialog; no rotation is done.
			Dlgs.simpleDlg(_context, null, "준비중입니다.", "확인");
			break;
		case R.id.txv_photoitem_edit_descedit:
			SetEditTextFocus();
			break;
		case R.id.txv_photoitem_edit_save:
			String desc = ui_edtContent.getText().toString();
			// This check repeats the input filter's limit and shows a dialog stating the limit
			// instead of saving.
			if( desc.length() > mDescLength) { 
				Dlgs.simpleDlg(_context, null, "자막 글의 제한 텍스트 수는 " + mDescLength + "입니다.", "확인");
			} else {				
				Save();
			}
			break;
		}
	}

	private void ShowImage() {
		
		
		// Removing "thumb/" turns a thumbnail URL into its full-size image path.
		_photoUrl = _photoUrl.replace("thumb/", "");
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				_context).build();
		ImageLoader.getInstance().init(config);

		
		
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc()
				.displayer(new FadeInBitmapDisplayer(500)).build();		
		
		if( !_photoUrl.contains("http") ) _photoUrl = "file:///" + _photoUrl;
		ImageLoader.getInstance().displayImage(_photoUrl, ui_imvImage,
				defaultOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Animation anim = AnimationUtils.loadAnimation(
								ThemaPhotoItemEditActivity.this,
								R.anim.fade_in);
						ui_imvImage.setAnimation(anim);
						anim.start();
					}
				});
	}

	private void Save() {
		HideKeyBoard(ui_edtContent);
		_content = ui_edtContent.getText().toString();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("content", _content);
		setResult(RESULT_OK, resultIntent);

		finish();
		setResult(RESULT_OK);

		finish();
	}

	/**
	 * Posting delays the focus and keyboard request until the view's queued work has run. Calling
	 * showSoftInput before the field has focus may not open the keyboard.
	 */
	private void SetEditTextFocus() {
		ui_edtContent.post(new Runnable() {
			@Override
			public void run() {
				ui_edtContent.requestFocusFromTouch();
				InputMethodManager lManager = (InputMethodManager) _context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				lManager.showSoftInput(ui_edtContent, 0);

			}
		});

	}
	

	private void HideKeyBoard(EditText ui_text) {
		InputMethodManager imm  = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

		if( ui_text != null) 
		imm.hideSoftInputFromWindow(ui_text.getWindowToken(), 0);

	}
	
 
	  
    /**
     * Each text change recounts the field. At exactly maxLength the counter turns white and bold
     * and plays the text_count animation; otherwise it returns to grey normal text. mTextCountAnim
     * is loaded by anim() in onCreate before any edit can fire this listener.
     */
    private void setTextCounter( final EditText textEdt, final TextView countTxtV, final int 	maxLength){ 	    	
        textEdt.addTextChangedListener(new TextWatcher() { 
    	    	
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
    		{
			}

			@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count)  { }
    		

    		@Override
    		public void afterTextChanged(Editable s) { 
    			int length = textEdt.getText().length(); 
    			if( maxLength == length) { 
    				countTxtV.setTextColor(Color.parseColor("#ffffff"));
    				countTxtV.setTypeface(Typeface.DEFAULT_BOLD);	
    				countTxtV.startAnimation(mTextCountAnim);  				
    			} else { 
    				countTxtV.setTextColor(Color.parseColor("#888888"));
    				countTxtV.setTypeface(Typeface.DEFAULT);
    			} 
    			countTxtV.setText(length + "");		
    		}
    	});
    }

}
