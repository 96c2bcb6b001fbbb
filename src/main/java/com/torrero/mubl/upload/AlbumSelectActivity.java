/*
 * Lets the user pick images from one media-store bucket shown as a thumbnail grid, then returns
 * them to the caller. onCreate reads the bucket name and the selection limit, fills _mAlbumLists
 * and hands that same list to AlbumItemAdapter, so toggles in the grid change the items that
 * GetSelectedCount and done() read. With a limit of 1 the chosen image goes through the system
 * crop action and is saved as an avatar PNG. With a larger limit the chosen paths go back through
 * Commons.g_transObj. A detail screen can edit the selection and return a replacement list.
 */
package com.torrero.mubl.upload;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class AlbumSelectActivity extends StandardActivity implements View.OnClickListener {
	/** Album List */
	private ArrayList<AlbumItem> _mAlbumLists = new ArrayList<AlbumItem>();

	/** Image select count */
	private int _mSelectionCount;

	/**  Header Back Button */
	private Button mBackBtn;

	/**  Header Title */
	private TextView mAlbumTxtV, mCountTxtV;

	/**  Header Done Button */
	private Button mDoneBtn,mDetailViewBtn;

	/** Album Grid View */
	private GridView ui_gv_albumview;

	/** selected grid picker info*/
	private TextView ui_tv_absview;
	/**
	 * Paths collected by done() in multi-select mode and handed to the caller through
	 * Commons.g_transObj.
	 */
	private ArrayList<String> _selectedList = new ArrayList<String>();

	/**
	 * Request code for the crop activity; onActivityResult routes its result to the avatar save.
	 */
	private static final int REQUEST_CODE_PROFILE_IMAGE_PICK = 102;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albumselect_activity_new);

		/* load data from the launching intent */
		String bucket =  getIntent().getStringExtra("Bucket");
		// A missing extra gives 1, which means single-image crop mode.
		_mSelectionCount = getIntent().getIntExtra("SelectionCount",1);
		// Views must be bound before listener() attaches click handlers, and the list must be
		// filled before ShowData() builds the adapter over it.
		LoadLayout();
		listener();
		LoadData(bucket);
		ShowData();
	}

	private void ShowData() {
		AlbumItemAdapter m_adapter = new AlbumItemAdapter(_context ,_mAlbumLists);
		ui_gv_albumview.setAdapter(m_adapter);
	}

	/**
	 * Fills _mAlbumLists with the file path of every image whose bucket display name equals bkt,
	 * newest first; an empty query leaves the list empty. TextUtils.equals treats two nulls as
	 * equal, so a null bkt matches only images without a bucket name.
	 */
	private void LoadData(String bkt) {
		_mAlbumLists.clear();
		String[] projection = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED };

		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Queries every external image sorted by DATE_ADDED descending; the bucket filter is
		// applied in the loop below, not in the query.
		Cursor cur = managedQuery(images, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		Log.i("ListingImages"," query count=" + cur.getCount());

		if (cur.moveToFirst()) {
			String bucket;
			String data;
			int bucketColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);

			do {
				bucket = cur.getString(bucketColumn);
				data = cur.getString(dataColumn);

				if(TextUtils.equals(bucket, bkt))
				{
					_mAlbumLists.add(new AlbumItem(data));
				}
			} while (cur.moveToNext());
		}	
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
		mBackBtn = (Button) findViewById(R.id.btn_back);
		mAlbumTxtV = (TextView) findViewById(R.id.txtv_title);
		mDoneBtn = (Button) findViewById(R.id.btn_done);
		ui_gv_albumview = (GridView)findViewById(R.id.gdv_album_list);
		ui_tv_absview = (TextView)findViewById(R.id.tv_abs_select);
		mCountTxtV = (TextView) findViewById(R.id.txtv_count);
		mDetailViewBtn = (Button) findViewById(R.id.btn_detail_view);
	}
	

	private void listener() {
		mBackBtn.setOnClickListener(this);
		mDoneBtn.setOnClickListener(this);
		mDetailViewBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_done:
			done();
			break;
		case R.id.btn_detail_view:
			detailView();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Finishes the pick, doing nothing while no image is selected. With a limit of 1 the first
	 * selected image is sent to the crop action; otherwise every selected path goes back to the
	 * caller.
	 */
	private void done() {
		
		///Check select an image.
		if (GetSelectedCount() == 0)
		{
			return;
		}
		
		if(_mSelectionCount == 1)
		{
			int i;
			// At least one item is selected here, so the loop stops on a selected index and i
			// stays in range for the get below.
			for(i=0;i<_mAlbumLists.size();i++)
				if(_mAlbumLists.get(i)._isSelect)
					break;
			
			Uri mImageCaptureUri = Uri.fromFile(new File(_mAlbumLists.get(i)._path));
			// Asks for a 304 by 304 crop at aspect 100:100, returned inline as a bitmap in the
			// result extras because of return-data.
			Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(mImageCaptureUri, "image/*");
            intent.putExtra("outputX", 304);
            intent.putExtra("outputY", 304);
            intent.putExtra("aspectX", 100);
            intent.putExtra("aspectY", 100);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CODE_PROFILE_IMAGE_PICK);
		}
		else
		{
			// Appends in grid order, so the paths come back newest first.
			for(int i=0;i<_mAlbumLists.size();i++)
				if(_mAlbumLists.get(i)._isSelect)
					_selectedList.add(_mAlbumLists.get(i)._path);
	
			if(_selectedList.size()==0)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			else
			{
				// The paths travel through a shared static rather than the result intent; the
				// caller reads them after RESULT_OK.
				Commons.g_transObj = _selectedList;
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * The detail button's selected state acts as its enabled flag; setSelectedCount sets it only
	 * while at least one image is selected.
	 */
	private void detailView() {
		if (mDetailViewBtn.isSelected() == false) return;
		
		Intent intent = new Intent(_context, AlbumDetailAct.class);
		// The whole list, with its selection flags, goes as a serializable extra; the detail
		// screen returns its edited copy under the same key.
		intent.putExtra(EXTRA_IMAGES, _mAlbumLists);
		startActivityForResult(intent, REQ_ALBUM_DETAIL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQ_ALBUM_DETAIL:
			updateAlbumList(resultCode, data);
			break;
		/*
		*	Crop Image
		*/
		case REQUEST_CODE_PROFILE_IMAGE_PICK:
			
            if (resultCode == RESULT_OK) {
                final Bundle extras = data.getExtras();

                if (extras != null) {
                    Bitmap bitmap = extras.getParcelable("data");
                    int cWidth = bitmap.getWidth();
        			int cHeight = bitmap.getHeight();
        			// Scales so the longer side becomes 304 while keeping the aspect ratio: a
        			// 400x300 crop gives ratio 1.33 and so 304x228; a 300x400 crop gives ratio
        			// 0.75 and so 228x304.
        			float ratio = (float) cWidth / cHeight;
        			
        			if(ratio >= 1)
        			{
        				cWidth = 304;
        				cHeight = (int) (cWidth / ratio);
        			}
        			else
        			{
        				cHeight = 304;
        				cWidth = (int) (cHeight * ratio);
        			}
        				
        			bitmap = Bitmap.createScaledBitmap(bitmap, cWidth, cHeight, true);
        			
                    // Written as avatar.png under Commons.g_appPath, replacing any earlier file;
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    File fileCacheItem = new File(Commons.g_appPath + "avatar.png");
        			OutputStream out = null;
        			
        			try {
        			    fileCacheItem.createNewFile();
        			    out = new FileOutputStream(fileCacheItem);
        			    
        			    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        			} catch (Exception e) {
        			    // A write failure is only logged; the activity still finishes with
        			    // RESULT_OK below.
        			    e.printStackTrace();
        			} finally {
        			    try {
        			        if (out != null)
        			            out.close();
        			    } catch (IOException e) {
        			        e.printStackTrace();
        			    }
        			}
        			
        			setResult(RESULT_OK);
    				finish();
                }
            }
			break; 
		default:
			break;
		}
	}

	/**
	 * Only RESULT_OK from the detail screen replaces the list; a cancel keeps the current
	 * selection. The adapter is pointed at the new list so grid toggles and GetSelectedCount keep
	 * reading the same objects.
	 */
	private void updateAlbumList(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			_mAlbumLists = (ArrayList<AlbumItem>)data.getSerializableExtra(AlbumSelectActivity.EXTRA_IMAGES);
			((AlbumItemAdapter)ui_gv_albumview.getAdapter()).refresh(_mAlbumLists);
			setSelectedCount(GetSelectedCount());
		}
	}

	/**
	 * Grid adapter over the album items; each row shows a thumbnail and a select toggle.
	 */
	private class AlbumItemAdapter extends BaseAdapter
	{
		private Context mContext;
		private LayoutInflater mLayoutInflater;

		private ArrayList<AlbumItem> items;

		public AlbumItemAdapter(Context context, ArrayList<AlbumItem> mExamItemArrayList)
		{
			mContext = context;
			items = mExamItemArrayList;

			mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Object getItem(int position) {
			
			// getView reads rows by position from items directly, so no item object is returned
			// here.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		/**
		 * Swaps in a new list and redraws the grid; used after the detail screen returns.
		 */
		public void refresh(ArrayList<AlbumItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			holder = new Holder();

			// Inflates a row only when the grid has none to recycle; recycled rows carry their
			// Holder in the view tag.
			if(convertView == null){
				convertView = mLayoutInflater.inflate(R.layout.row_albumitem, parent, false);

				holder.ui_iv_image = (ImageView)convertView.findViewById(R.id.iv_item_image);
				holder.ui_iv_sel = (ImageButton)convertView.findViewById(R.id.iv_item_sel);
				convertView.setTag(holder);
			}
			else{
				holder = (Holder) convertView.getTag();
			}

			/*Display album view*/
			String path = items.get(position)._path;
			Boolean selection = items.get(position)._isSelect;
			// Create global configuration and initialize ImageLoader with this configuration
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(_context).build();
	        ImageLoader.getInstance().init(config);
	        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	        	.cacheInMemory(true) 
	        	.cacheOnDisk(true) 
	        	.considerExifParams(true)
	        	.bitmapConfig(Bitmap.Config.RGB_565)
	        	.displayer(new FadeInBitmapDisplayer(500))
	        	.build();
			ImageLoader.getInstance().displayImage("file:///" + path, holder.ui_iv_image, defaultOptions,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						Animation anim = AnimationUtils.loadAnimation(AlbumSelectActivity.this, R.anim.fade_in);
						holder.ui_iv_image.setAnimation(anim);
						anim.start();
					}
			});
			holder.ui_iv_sel.setSelected(selection);
			holder.ui_iv_sel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap selects only while fewer than _mSelectionCount items are selected, but
					// always deselects: with a limit of 3 and 3 selected, tapping an unselected
					// image does nothing while tapping a selected one clears it.
					if((GetSelectedCount() != _mSelectionCount) || (items.get(position)._isSelect))
					{
						items.get(position).setSelection(!items.get(position)._isSelect);
						v.setSelected(items.get(position)._isSelect);
						SetSelectedCount();
						// Updates the count label and the detail button from a fresh count.
						setSelectedCount(GetSelectedCount());
					}
				}
			});
			
			holder.ui_iv_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the thumbnail itself opens a full view of that image and leaves the
					// selection unchanged.
					Intent goView = new Intent(_context, AlbumViewActivity.class);
					goView.putExtra("ImagePath",items.get(position)._path);
					startActivity(goView);
				}
			});
			return convertView;
		}

		private class Holder
		{
			ImageView ui_iv_image;
			ImageButton ui_iv_sel;
		}
		
		Holder holder = null;
	}

	/**
	 * Shows the count as cnt/limit, for example 2/5, and enables the detail button; at zero only
	 * the button is disabled and the label keeps its last text.
	 */
	public void setSelectedCount(int cnt) {
			
		if (cnt > 0) {
			mCountTxtV.setText(cnt + "/" + _mSelectionCount);
			mDetailViewBtn.setSelected(true);
		} else {
			mDetailViewBtn.setSelected(false);
		}
	}
	
	protected void SetSelectedCount() {
		GetSelectedCount();
	}
	
	/**
	 * Scans the whole current list on each call, so the count always matches the list the adapter
	 * shows.
	 */
	protected int GetSelectedCount() {
		int _cnt = 0;
		for(int i=0;i<_mAlbumLists.size();i++)
			if(_mAlbumLists.get(i)._isSelect == true)
				_cnt++;
		return _cnt;
	}

	/**
	 * Back finishes with RESULT_CANCELED; other keys go on to the system.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	public static final String EXTRA_IMAGES = "images";
	private static final int REQ_ALBUM_DETAIL = 11;
}
