/*
 * Shows one image, named by the ImagePath extra, in a single ImageView. The image loader fetches
 * it with memory and disk caching and fades it in once it is loaded.
 */
package com.torrero.mubl.upload;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class AlbumViewActivity extends StandardActivity {

	// image view
	private ImageView ui_iv_abvView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albumview_activity);
		// The view must be bound before the load below targets it.
		LoadLayout();

		// Load image path from the launching intent
		String _path = getIntent().getStringExtra("ImagePath");
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(_context).build();
        ImageLoader.getInstance().init(config);
        
        // Any value containing http is treated as a remote URL and left as is; any other value is
        // taken as a local file path and given the file scheme prefix.
        if(_path.contains("http") == false)
        	_path = "file:///" + _path;
        
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        	.cacheInMemory(true) 
        	.cacheOnDisk(true) 
        	.considerExifParams(true)
        	.bitmapConfig(Bitmap.Config.RGB_565)
        	.displayer(new FadeInBitmapDisplayer(500))
        	.build();
        
        ImageLoader.getInstance().displayImage(_path, ui_iv_abvView, defaultOptions,
        		new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Runs the fade_in animation once the bitmap arrives, in addition to the
						// loader's own 500 ms fade.
						Animation anim = AnimationUtils.loadAnimation(AlbumViewActivity.this, R.anim.fade_in);
						ui_iv_abvView.setAnimation(anim);
						anim.start();
					}
			});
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
		ui_iv_abvView = (ImageView)findViewById(R.id.iv_abv_view);
	}

	/**
	 * Back finishes with RESULT_CANCELED; other keys go on to the system.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
