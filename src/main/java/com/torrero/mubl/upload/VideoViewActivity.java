/*
 * Plays a single video: the path from the VideoPath extra is parsed as a URI and given to the
 * layout's VideoView, which gets a MediaController for playback controls and starts at once.
 * LoadLayout must run before this, since it finds both views and switches the layout to show the
 * video view. Back finishes with RESULT_CANCELED.
 */
package com.torrero.mubl.upload;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;

public class VideoViewActivity extends StandardActivity {
	private ImageView ui_iv_abvView = null;
	private VideoView ui_vv_abvView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.albumview_activity);

		LoadLayout();

		String _path = getIntent().getStringExtra("VideoPath");
		
		Uri vidFile = Uri.parse(_path); 
		ui_vv_abvView.setVideoURI(vidFile); 
		ui_vv_abvView.setMediaController(new MediaController(this));
		ui_vv_abvView.start(); 
	}

	@Override
	protected void onResume() {
		super.onResume();

		InitActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void InitActivity() {
	}

	private void LoadLayout() {
		ui_iv_abvView = (ImageView) findViewById(R.id.iv_abv_view);
		ui_vv_abvView = (VideoView) findViewById(R.id.vv_abv_view);

		// The layout holds both an image view and a video view; this screen uses only the video
		// one.
		ui_iv_abvView.setVisibility(View.GONE);
		ui_vv_abvView.setVisibility(View.VISIBLE);
	}

	/**
	 * Back closes the screen with RESULT_CANCELED. Other keys go on to the system.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);

			finish();
		}

		// Returning true for Back marks the key as handled, so the default Back handling does not
		// also run.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
