/*
 * Binds a list of thema items to a drag-sort list, one row per item, and picks one of four row
 * layouts by each item's type code. On first use of a row, getView inflates the layout, keeps its
 * child views in a holder subclass stored as the row's tag, and reuses that holder when the row is
 * recycled. It then hands the holder to the matching LoadView method to fill it. Photo and video
 * rows load local files through the ImageLoader singleton, which the constructor initializes.
 * setItem edits the same list the superclass displays and refreshes the view.
 */
package com.torrero.mubl.create;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.models.MMusicItem;
import com.torrero.mubl.models.MPhotoItem;
import com.torrero.mubl.models.MTextItem;
import com.torrero.mubl.models.MThemaItem;
import com.torrero.mubl.models.MVideoItem;
import com.torrero.mubl.utils.Utils;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * The holder classes only cache child views, so findViewById runs once per inflated row rather
 * than on every bind.
 */
public class ThemaEditListAdapter extends ArrayAdapter<MThemaItem> {

	private DragSortListView mListView;

	public class ViewHolder {
		int _type = 0;

		public ViewHolder(int type) {
			_type = type;
		}
	}

	public class TextViewHolder extends ViewHolder {
		TextView titleView;
		TextView contentView;

		public TextViewHolder(int type) {
			super(type);
		}
	}

	public class PhotoViewHolder extends ViewHolder {
		ImageView photoView;
		TextView contentView;

		public PhotoViewHolder(int type) {
			super(type);
		}
	}

	public class VideoViewHolder extends ViewHolder {
		ImageView videoView;
		TextView cropedTimeView;
		TextView allTimeView;

		public VideoViewHolder(int type) {
			super(type);
		}
	}

	public class MusicViewHolder extends ViewHolder {
		TextView artistView;
		TextView playTimeView;
		TextView allTimeView;

		public MusicViewHolder(int type) {
			super(type);
		}
	}

	private ArrayList<MThemaItem> _items = null;
	private ThemaEditActivity _activity = null;

	/**
	 * ListView recycles rows per view type, so each item's type code must fall in 0..4. Music and
	 * music-library items return different codes, so a recycled music row only ever reaches the
	 * same code it was built for.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		return _items.get(position).type;
	}

	/**
	 * items is passed to the superclass as well as kept in _items, so edits made through _items
	 * change what the adapter counts and shows.
	 */
	public ThemaEditListAdapter(DragSortListView listView,
			ThemaEditActivity activity, int resource,
			ArrayList<MThemaItem> items) {
		super(activity, resource, items);

		mListView = listView;
		_activity = activity;
		_items = items;

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				_activity).build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * position must be in 0..size. When it equals size, or the list is empty, the item is
	 * appended; otherwise it replaces the entry at that index. For example, with 3 items, position
	 * 1 replaces the second item and position 3 appends a fourth.
	 */
	public void setItem(MThemaItem item, int position) {

		int size = _items.size();
		if (size != 0 && position != size) {
			_items.remove(position);
			_items.add(position, item);
		} else
			_items.add(item);
		notifyDataSetChanged();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder viewHolder = null;

		// The type is read before the null check because it both chooses the layout to inflate and
		// the binder to call for a recycled row.
		int listViewItemType = getItemViewType(position);
		if (v == null) {
			if (listViewItemType == MThemaItem.ITEM_TYPE_TEXT)// text type
			{
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.row_themaedit_text_item, null);
				TextViewHolder txtHolder = new TextViewHolder(MThemaItem.ITEM_TYPE_TEXT);
				txtHolder.titleView = (TextView) v
						.findViewById(R.id.txv_thema_item_title);
				txtHolder.contentView = (TextView) v
						.findViewById(R.id.txv_thema_item_content);
				viewHolder = txtHolder;

			} else if (listViewItemType == MThemaItem.ITEM_TYPE_PHOTO)// photo type
			{
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.row_themaedit_photo_item, null);
				PhotoViewHolder photoHolder = new PhotoViewHolder(MThemaItem.ITEM_TYPE_PHOTO);
				photoHolder.photoView = (ImageView) v
						.findViewById(R.id.imv_thema_item_photo);
				photoHolder.contentView = (TextView) v
						.findViewById(R.id.txv_thema_item_content);
				viewHolder = photoHolder;
			} else if (listViewItemType == MThemaItem.ITEM_TYPE_VIDEO) // video type
			{
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.row_themaedit_video_item, null);
				VideoViewHolder videoHolder = new VideoViewHolder(MThemaItem.ITEM_TYPE_VIDEO);
				videoHolder.videoView = (ImageView) v
						.findViewById(R.id.imv_thema_item_thumb);
				videoHolder.cropedTimeView = (TextView) v
						.findViewById(R.id.txv_thema_item_croppedtime);
				videoHolder.allTimeView = (TextView) v
						.findViewById(R.id.txv_thema_item_alltime);
				viewHolder = videoHolder;
			} else if (listViewItemType == MThemaItem.ITEM_TYPE_MUSIC || listViewItemType == MThemaItem.ITEM_TYPE_MUSICLIBRARY) // music
																		// type
			{
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.row_themaedit_music_item, null);
				// A music-library row also gets a holder tagged ITEM_TYPE_MUSIC, since both types
				// share the same layout and binder.
				MusicViewHolder musicHolder = new MusicViewHolder(MThemaItem.ITEM_TYPE_MUSIC);
				musicHolder.artistView = (TextView) v
						.findViewById(R.id.txv_thema_item_track);
				musicHolder.playTimeView = (TextView) v
						.findViewById(R.id.txv_thema_item_playtime);
				musicHolder.allTimeView = (TextView) v
						.findViewById(R.id.txv_thema_item_alltime);
				viewHolder = musicHolder;
			}
			// The tag is what the else branch reads back when ListView passes this row in again as
			// convertView.
			v.setTag(viewHolder);
		}  else
			viewHolder = (ViewHolder) v.getTag();

		if (listViewItemType == MThemaItem.ITEM_TYPE_TEXT) {
			LoadViewTextType(viewHolder, position);
		} else if (listViewItemType == MThemaItem.ITEM_TYPE_PHOTO) {
			LoadViewPhotoType(viewHolder, position);
		} else if (listViewItemType == MThemaItem.ITEM_TYPE_VIDEO) {
			LoadViewVideoType(viewHolder, position);
		} else if (listViewItemType == MThemaItem.ITEM_TYPE_MUSIC || listViewItemType == MThemaItem.ITEM_TYPE_MUSICLIBRARY) {
			LoadViewMusicType(viewHolder, position);
		}

		return v;

	}

	private void LoadViewTextType(ViewHolder vholder, int position) {
		TextViewHolder holder = (TextViewHolder) vholder;
		MTextItem txtItem = _items.get(position).txtItem;
		holder.titleView.setText(txtItem.text);
		holder.contentView.setText(txtItem.subtext);
	}

	private void LoadViewPhotoType(ViewHolder vholder, int position) {
		final PhotoViewHolder holder = (PhotoViewHolder) vholder;
		MPhotoItem photoItem = _items.get(position).photoItem;

		// The photo is cached in memory and on disk and turned upright from its EXIF data. RGB_565
		// uses 2 bytes per pixel instead of ARGB_8888's 4, halving bitmap memory. It then fades in
		// over 500 ms.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(500)).build();

		ImageLoader.getInstance().displayImage("file:///" + photoItem.src,
				holder.photoView, defaultOptions,
				new SimpleImageLoadingListener() {
					// Once loading finishes, the fade_in resource animation also plays on the
					// holder's image view.
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Animation anim = AnimationUtils.loadAnimation(
								ThemaEditListAdapter.this._activity,
								R.anim.fade_in);
						holder.photoView.setAnimation(anim);
						anim.start();
					}
				});

		holder.contentView.setText(photoItem.text);
	}

	/**
	 * Loads a local file into any ImageView with the same options and fade-in as photo rows,
	 * animating the view passed to the callback.
	 */
	private void setImage(ImageView view, String path) {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(500)).build();

		ImageLoader.getInstance().displayImage("file:///" + path, view,
				defaultOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Animation anim = AnimationUtils.loadAnimation(
								ThemaEditListAdapter.this._activity,
								R.anim.fade_in);
						view.setAnimation(anim);
						anim.start();
					}
				});
	}

	/**
	 * Builds a square ImageView whose side is 78 converted by Utils.getPixel, with center-crop
	 * scaling, sized by LinearLayout parameters.
	 */
	private ImageView getThumbImgV() {
		ImageView view = new ImageView(_activity);
		int width = Utils.getPixel(_activity, 78);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				width);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setLayoutParams(params);

		return view;
	}

	@SuppressLint("SdCardPath")
	private void LoadViewVideoType(ViewHolder vholder, int position) {
		final VideoViewHolder holder = (VideoViewHolder) vholder;
		MVideoItem videoItem = _items.get(position).videoItem;
		String thumbpath = videoItem.thumbpath;

		// Video thumbnails are cached but skip the EXIF and RGB_565 settings used for photos.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc()
				.displayer(new FadeInBitmapDisplayer(500)).build();

		ImageLoader.getInstance().displayImage("file:///" + thumbpath,
				holder.videoView, defaultOptions,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Animation anim = AnimationUtils.loadAnimation(
								ThemaEditListAdapter.this._activity,
								R.anim.fade_in);
						holder.videoView.setAnimation(anim);
						anim.start();
					}
				});

		// Both float durations go to Commons.ConvertDoubleToTime as their Float.toString text,
		// first the trimmed length and then the full length.
		holder.cropedTimeView.setText(Commons.ConvertDoubleToTime(Float
				.toString(videoItem.duration)));
		holder.allTimeView.setText(Commons
				.ConvertDoubleToTime(Float.toString(videoItem.origin_duration)));
	}

	private void LoadViewMusicType(ViewHolder vholder, int position) {
		MusicViewHolder holder = (MusicViewHolder) vholder;
		MMusicItem musicItem = _items.get(position).musicItem;

		holder.artistView.setText(musicItem.descryption);

		// limit is a numeric string of seconds. It throws NumberFormatException if it cannot be
		// parsed. It is rounded to whole seconds and split into mm:ss; for example 125.6 becomes
		// 126, shown as "02:06". Minutes are not wrapped, so 3725 shows "62:05".
		double time = Double.parseDouble(musicItem.limit);
		long intTime = Math.round(time);
		long min = intTime / 60;
		long sec = intTime % 60;
		String strWholeTime = String.format("%02d", min) + ":"
				+ String.format("%02d", sec);

		// The item's own play time gets the same rounding and mm:ss format as the limit.
		intTime = Math.round(musicItem.time);
		min = intTime / 60;
		sec = intTime % 60;
		String strItemTime = String.format("%02d", min) + ":"
				+ String.format("%02d", sec);

		holder.playTimeView.setText(strItemTime);
		holder.allTimeView.setText(strWholeTime);
	}

	// get Thumbnail from video
	public String GetThumbnailPathFromVideo(String path) {
		String thumbPath = "";

		Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Video.VideoColumns._ID };
		String where = MediaStore.Video.VideoColumns.DATA + "=?";
		String[] whereArgs = { path };
		Cursor media = _activity.getContentResolver().query(video, projection,
				where, whereArgs, null);

		if (media.moveToFirst()) {
			String videoId = media.getString(0);
			Uri thumbnail = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
			String[] thumbProjection = { MediaStore.Video.Thumbnails.DATA };
			where = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
			String[] thumbWhereArgs = { videoId };

			Cursor thumb = _activity.getContentResolver().query(thumbnail,
					thumbProjection, where, thumbWhereArgs, null);
			
			if( thumb.moveToFirst()) {
				try {
					thumbPath = thumb.getString(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			thumb.close();
		}
		media.close();

		return thumbPath;
	}

}
