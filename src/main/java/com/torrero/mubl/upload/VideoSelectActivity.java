/*
 * Shows a grid of the videos in one bucket, named by the Bucket extra, and lets the user tick at
 * most VIDEO_SELECT_COUNT of them. LoadData fills _mVideoLists from a media-store query filtered
 * by bucket, and VideoItemAdapter draws and toggles those same VideoItem objects, so selection
 * state lives in the list itself. Tapping a thumbnail plays the video in an external viewer, and
 * tapping the tick toggles selection and refreshes the count label. Done copies the ticked items
 * into MVideoItem objects, stores them in Commons.g_transObj and finishes with RESULT_OK.
 */
package com.torrero.mubl.upload;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.models.MVideoItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class VideoSelectActivity extends StandardActivity {
	private GridView ui_gv_albumview;
	private TextView ui_tv_absview;

	/**
	 * All videos of the chosen bucket in query order, each carrying its own selection flag; shared
	 * with the adapter.
	 */
	private ArrayList<VideoItem> _mVideoLists = new ArrayList<VideoItem>();
	/**
	 * Filled by the Done handler and handed on through Commons.g_transObj.
	 */
	private ArrayList<MVideoItem> _selectedList = new ArrayList<MVideoItem>();
	/**
	 * Selection limit; at 1, a new tick is refused until the current one is removed.
	 */
	private final int VIDEO_SELECT_COUNT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.albumselect_activity);

		// Null when no Bucket extra is sent; LoadData then keeps only rows whose bucket is also
		// null, since TextUtils.equals treats two nulls as equal.
		String strBucket = getIntent().getStringExtra("Bucket");

		LoadLayout();
		LoadData(strBucket);
		ShowData();
	}

	private void ShowData() {
		VideoItemAdapter m_adapter = new VideoItemAdapter(this._context, _mVideoLists, R.layout.row_videoitem);
		ui_gv_albumview.setAdapter(m_adapter);
	}

	private void LoadData(String strBucket) {
		_mVideoLists.clear();

		String[] projection = { MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA,
				MediaStore.Video.VideoColumns.DURATION };
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// Every video is queried, and the bucket filter is applied row by row below.
		Cursor cur = managedQuery(videos, projection, "", null, "");

		if (cur.moveToFirst()) {
			String bucket;
			int bucketColumn = cur.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			String path;
			int pathColumn = cur.getColumnIndex(MediaStore.Video.Media.DATA);
			String duration;
			int durationColumn = cur.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
			do {
				bucket = cur.getString(bucketColumn);
				path = cur.getString(pathColumn);
				duration = cur.getString(durationColumn);
				
				// the media store may not know the duration yet
				if(duration == null)
					duration = "" + getDurationWithMediaPlayer(path);

				if (TextUtils.equals(bucket, strBucket)) {
					// Long.parseLong reads either the store's millisecond duration or the
					// MediaPlayer fallback; a non-numeric string would throw NumberFormatException
					// here.
					VideoItem video = new VideoItem(path, Long.parseLong(duration));
					_mVideoLists.add(video);
				}
			} while (cur.moveToNext());
		}
	}
	/**
	 * Opens the file with MediaPlayer only to read its length in milliseconds, releasing the
	 * player right after; a result of 0 shows as 0:00 in the grid.
	 */
	private int getDurationWithMediaPlayer(String path)
		{
		MediaPlayer mp = MediaPlayer.create(this, Uri.parse(path));
		if (mp == null)
			return 0; // the player cannot open this file
        int duration = mp.getDuration();
        mp.release();
        
		return duration;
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
		ui_gv_albumview = (GridView) findViewById(R.id.gdv_album_list);
		ui_tv_absview = (TextView) findViewById(R.id.tv_abs_select);

		TextView ui_tv_abs_done = (TextView) findViewById(R.id.tv_abs_done);
		ui_tv_abs_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While nothing is ticked, Done does nothing and the screen stays open.
				if (GetSelectedCount() != 0) {
					for (int i = 0; i < _mVideoLists.size(); i++) {
						if (_mVideoLists.get(i)._isSelect) {
							MVideoItem item = new MVideoItem();
							item.src = _mVideoLists.get(i)._path;
							item.duration = _mVideoLists.get(i)._duration;

							_selectedList.add(item);
						}
					}

					if (_selectedList.size() == 0) {
						setResult(RESULT_CANCELED);

						finish();
					} else {
						// The selection travels through this static field; the result intent
						// carries only RESULT_OK.
						Commons.g_transObj = _selectedList;

						setResult(RESULT_OK);

						finish();
					}
				}
			}
		});
	}

	protected void SetSelectedCount() {
		int _cnt = GetSelectedCount();

		// Label is the ticked count over the limit, for example 1/1, followed by a fixed suffix.
		ui_tv_absview.setText(Integer.toString(_cnt) + "/" + VIDEO_SELECT_COUNT + " 선택됨");
	}

	/**
	 * Counts ticked items by scanning the whole list; used both for the label and to enforce the
	 * limit.
	 */
	protected int GetSelectedCount() {
		int _cnt = 0;
		for (int i = 0; i < _mVideoLists.size(); i++) {
			if (_mVideoLists.get(i)._isSelect)
				_cnt++;
		}

		return _cnt;
	}

	/**
	 * Finds the video's _id by exact path, then the first thumbnail row for that id, and returns
	 * its _data path, or an empty string when either lookup finds nothing. Both cursors are closed
	 * before returning.
	 */
	public String GetThumbnailPathFromVideo(String path) {
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] _id_Projection = { "_id" };
		String _id_where = MediaStore.Video.Media.DATA + "=?";
		String[] _id_whereVal = { path };
		Cursor media = getContentResolver().query(videos, _id_Projection, _id_where, _id_whereVal, null);

		String _path = "";
		if (media.moveToFirst()) {
			String videoId = media.getString(0);

			Uri thumbnailsUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
			String[] thumbnailColumns = { "_data" };
			String thumbWhere = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
			String[] thumbvVal = { videoId };
			Cursor c = getContentResolver().query(thumbnailsUri, thumbnailColumns, thumbWhere, thumbvVal, null);
			if (c.moveToFirst()) {
				try {
					_path = c.getString(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			c.close();
		}
		media.close();

		return _path;
	}

	/**
	 * Back finishes with RESULT_CANCELED, and returning true marks the key handled; other keys go
	 * to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);

			finish();
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Binds each VideoItem to a grid cell: thumbnail, duration text and tick image, with handlers
	 * for ticking and for playback.
	 */
	private class VideoItemAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private ArrayList<VideoItem> items;
		int resource;
		Holder holder = null;

		public VideoItemAdapter(Context context, ArrayList<VideoItem> mExamItemArrayList, int resource) {
			this.items = mExamItemArrayList;
			mLayoutInflater = LayoutInflater.from(context);
			this.resource = resource;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		@SuppressLint("InlinedApi")
		public View getView(final int position, View convertView, ViewGroup parent) {

			holder = new Holder();
			// A recycled cell reuses the Holder in its tag, so the child views are looked up only
			// on first inflation.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(resource, null);

				holder.ui_iv_image = (ImageView) convertView.findViewById(R.id.iv_item_image);
				holder.ui_iv_sel = (ImageView) convertView.findViewById(R.id.iv_item_sel);
				holder.ui_tv_duration = (TextView) convertView.findViewById(R.id.tv_vii_time);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			String path = items.get(position)._path;
			long duration = items.get(position)._duration;
			Boolean selection = items.get(position)._isSelect;

			// Whole minutes, then the leftover seconds zero-padded: 125000 ms gives 2 minutes and
			// 125 - 120 = 5 seconds, shown as 2:05. Minutes are not wrapped into hours, so 3725000
			// ms shows as 62:05.
			holder.ui_tv_duration.setText(String.format(
					"%d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(duration),
					TimeUnit.MILLISECONDS.toSeconds(duration)
							- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));

			// An empty path means no stored thumbnail, so one is built from the file; otherwise
			// the image loader shows the stored one.
			String thumbpath = GetThumbnailPathFromVideo(path);
			if (thumbpath.length() == 0) {
				// no stored thumbnail: build one from the video file itself
				Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path.replace("/storage/emulated/0/", "/sdcard/"),
						MediaStore.Images.Thumbnails.MINI_KIND);
				holder.ui_iv_image.setImageBitmap(thumb);
			} else {
				// The loader is initialised before each display call, with memory and disk caching
				// and a 500 ms fade-in.
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(_context).build();
				ImageLoader.getInstance().init(config);

				DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
						.displayer(new FadeInBitmapDisplayer(500)).build();

				ImageLoader.getInstance().displayImage("file:///" + thumbpath, holder.ui_iv_image, defaultOptions,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								Animation anim = AnimationUtils.loadAnimation(VideoSelectActivity.this, R.anim.fade_in);

								view.setAnimation(anim);
								anim.start();
							}
						});
			}

			// The tick image is set from the model on every bind, so a recycled cell never keeps
			// another item's state.
			if (selection)
				holder.ui_iv_sel.setImageResource(R.drawable.addphoto_list_img_select);
			else
				holder.ui_iv_sel.setImageResource(R.drawable.addphoto_list_img_unselect);

			holder.ui_iv_sel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// once the limit is reached only deselecting is allowed
					if (!(GetSelectedCount() == VIDEO_SELECT_COUNT && !items.get(position)._isSelect)) {
						// Flips the model first, then the image and label follow. With limit 1: if
						// one item is ticked, tapping another does nothing, and tapping the ticked
						// one unticks it, making the label 0/1.
						items.get(position).setSelection(!items.get(position)._isSelect);
						if (items.get(position)._isSelect)
							((ImageView) v).setImageResource(R.drawable.addphoto_list_img_select);
						else
							((ImageView) v).setImageResource(R.drawable.addphoto_list_img_unselect);

						SetSelectedCount();
					}
				}
			});

			holder.ui_iv_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(items.get(position)._path);
					intent.setDataAndType(uri, "video/*");
					startActivity(intent);
				}
			});

			return convertView;
		}

		/**
		 * Caches one cell's child views; stored as the cell view's tag.
		 */
		private class Holder {
			TextView ui_tv_duration;
			ImageView ui_iv_image;
			ImageView ui_iv_sel;
		}
	}
}
