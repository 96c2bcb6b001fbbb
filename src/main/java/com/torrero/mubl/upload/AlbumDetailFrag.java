/*
 * Displays one local image inside a detail pager and forwards taps on it to a listener set by the
 * host activity. setImage can be called before or after the view exists: the path is stored with a
 * file URI prefix and is loaded either at view creation or immediately. The pager container is
 * kept so the fragment can ask an adapter to destroy it.
 */
package com.torrero.mubl.upload;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrero.mubl.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class AlbumDetailFrag extends Fragment {
	private ImageView mImageImgV;
	
	private String mPath;
	
	/**
	 * Saved in onCreateView for destroyItem; it stays null until the view is created.
	 */
	private ViewGroup mContainer;
	private ImageLoader mImageLoader;
	
	private View.OnClickListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContainer = container;
		
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.frag_album_detail, container, false);
		
		widget(rootView);
		loadImage();
		// Attaches mListener as it is at this moment, so setListener must run before the view is
		// created for taps to reach it.
		click();
		
		return rootView;
	}
	
	private void widget(ViewGroup root) {
		mImageImgV = (ImageView)root.findViewById(R.id.imgv_image);
		mImageImgV.setImageDrawable(Drawable.createFromPath(mPath));
	}
	
	private void click() {
		mImageImgV.setOnClickListener(mListener);
	}

	private void loadImage() {
		// A fragment without an assigned image loads nothing. Caching is switched off for these
		// full-size views.
		if (mPath != null) {
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(500))
			.build();
	
			getImageLoader().displayImage(mPath, mImageImgV, defaultOptions);
		}
	}
	
	private ImageLoader getImageLoader() {
		// Initialises the shared ImageLoader singleton the first time this fragment needs it.
		if (mImageLoader == null) {
			ImageLoaderConfiguration config;
			config = new ImageLoaderConfiguration.Builder(getActivity())
			.build();
			mImageLoader = ImageLoader.getInstance();
			mImageLoader.init(config);
		}
		
		return mImageLoader;
	}
	
	public void setImage(String path) {
		mPath = "file:///" + path;
		
		if (mImageImgV != null) {
			loadImage();
		}
	}
	
	public void destroyItem(PagerAdapter adapter, int position) {
		adapter.destroyItem(mContainer, position, this);
	}
	
	public void setListener(View.OnClickListener listener) {
		mListener = null;
		mListener = listener;
	}
}
