/*
 * Lists each image bucket found in the external MediaStore images as an album row, showing its
 * image count and a cover thumbnail, and hands the chosen bucket to AlbumSelectActivity. onCreate
 * reads the requested selection count, binds the views, builds the album list from one MediaStore
 * query and attaches the adapter, in that order. The activity and its adapter share the album list
 * by reference. A successful result from the selection screen is passed back to this activity's
 * caller, while cancel and back return RESULT_CANCELED.
 */
package com.torrero.mubl.upload;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class AlbumActivity extends StandardActivity {
    /**
     * Identifies the AlbumSelectActivity result in onActivityResult.
     */
    private static final int REQUEST_CODE_ALBUMSELECT = 101;

    /**
     * Holds one entry per distinct bucket name. LoadData fills it and AlbumAdapter reads it
     * through the same list reference.
     */
    private ArrayList<Albums> _mAlbumLists = new ArrayList<Albums>();
    /**
     * Number of images the caller allows to be picked. It defaults to 1 when the extra is absent
     * and is only forwarded to AlbumSelectActivity.
     */
    private int _mSelectionCount;

    private ListView ui_lv_albumview;

    /* Overriding Life Cycle */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load Layout / Init Activity
		setContentView(R.layout.album_activity);

        //Get parameters from Intent
        _mSelectionCount = getIntent().getIntExtra("SelectionCount", 1);
        
        // LoadLayout must run first so that ui_lv_albumview is set before ShowData attaches the
        // adapter.
        LoadLayout();
        LoadData();
        ShowData();

    }

    private void ShowData(){
    	// Custom List Adapter Connection
		AlbumAdapter m_adapter = new AlbumAdapter(_context, _mAlbumLists, R.layout.row_album);
		ui_lv_albumview.setAdapter(m_adapter);
    }

    /**
     * Groups the query rows by bucket name, scanning the album list once per row, so each album
     * keeps a count and the path of the first row seen for it. Example: rows (Camera,a),
     * (Shots,b), (Camera,c) give Camera with count 2 and cover a, then Shots with count 1 and
     * cover b.
     */
    private void LoadData(){
    	
    	// Initialize Data
    	 _mAlbumLists.clear();

    	// which image properties are we querying
    	    String[] projection = new String[]{
    	    													            		MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
    	               														MediaStore.Images.Media.DATA,
    	                												MediaStore.Images.Media.DATE_ADDED
    	    																};

	    	// content:// style URI for the "primary" external storage volume
	        	Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	     	// Make the query.
    	    Cursor cur = managedQuery(images,projection,null,null,MediaStore.Images.Media.DATE_ADDED + " DESC");

	    	Log.i("ListingImages"," query count="+cur.getCount());

    	    // The query sorts by DATE_ADDED descending, so the first row of each bucket, whose
    	    // path becomes the cover, is its newest image. An empty result skips the loop and
    	    // leaves the list empty.
    	    if (cur.moveToFirst()) {
    	    		String bucket;
    	    		// Column indexes are looked up once, outside the row loop.
    	    		int bucketColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    	        String path;
		    	int pathColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);

    	        do {
    	            // Get the field values
    	            bucket = cur.getString(bucketColumn);
    	            path = cur.getString(pathColumn); 
    	            Log.i("ListingImages"," bucket="+bucket+" path="+path);
    	            
    	            boolean _isFind = false;
    	            for(int i = 0; i < _mAlbumLists.size(); i++){
    	            			// TextUtils.equals treats two null bucket names as equal, so
    	            			// images without a bucket name fall into a single album.
    	            			if(TextUtils.equals(_mAlbumLists.get(i)._bucket, bucket) ){
						_isFind=true;
						int cnt = _mAlbumLists.get(i)._cnt;
						cnt = cnt + 1;
    	            				_mAlbumLists.get(i).setCount(cnt);
						break;
    	    				}
    	            }
    	            // A bucket not yet in the list starts a new album with count 1 and this row's
    	            // path as its cover.
    	            if(_isFind ==false) _mAlbumLists.add(new Albums (bucket, 1, path));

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
    /* End Of Overriding Life Cycle */

    /* UI */
    private void LoadLayout() {
     	ui_lv_albumview = (ListView) findViewById(R.id.lsv_album_list);

 	// Cancel reports RESULT_CANCELED to the caller and closes the album list.
 	TextView ui_tv_cancel = (TextView) findViewById(R.id.tv_album_cancel);
 	ui_tv_cancel.setOnClickListener(new View.OnClickListener() {
 		@Override
 		public void onClick(View view) {
			setResult(RESULT_CANCELED);
 			finish();
 		}
 	});
        
    }

    /**
     * Called from onResume on each return to the screen; it does nothing.
     */
    private void InitActivity() {
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    private class Holder {
 	TextView ui_tv_bucket;
	TextView ui_tv_cnt;
	ImageView ui_iv_image;
	LinearLayout ui_ll_albumitem;
    }

    /* Shows Album Items*/
    private class AlbumAdapter  extends BaseAdapter {

        private ArrayList<Albums> items;
        int resource;
        private LayoutInflater mLayoutInflater;
        Holder holder = null;


        /**
         * Keeps the list reference itself, so the adapter sees whatever LoadData put there.
         */
        public AlbumAdapter(Context context,
		       ArrayList<Albums> itemList, int resource) {
            this.items = itemList;
            this.mLayoutInflater = LayoutInflater.from(context);
            this.resource = resource;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            holder = new Holder();
            // A null convertView means no recycled row is available, so a new row is inflated, its
            // views are looked up once and the holder is stored as the tag.
            if (convertView == null) {
                convertView = this.mLayoutInflater.inflate(this.resource, null);
 		
 				holder.ui_tv_bucket = (TextView) convertView.findViewById(R.id.tv_album_bucket);
                		holder.ui_tv_cnt = (TextView) convertView.findViewById(R.id.tv_album_cnt);
                		holder.ui_iv_image = (ImageView) convertView.findViewById(R.id.iv_album_image);
				holder.ui_ll_albumitem = (LinearLayout) convertView.findViewById(R.id.ll_album_item);
			
                convertView.setTag(holder);
            } else {
                // A recycled row brings back the Holder stored when it was inflated.
                holder = (Holder) convertView.getTag();
            }

            String bucket = items.get(position)._bucket;
            String path = items.get(position)._path;
            int cnt = items.get(position)._cnt;

            holder.ui_tv_bucket.setText(bucket);
            holder.ui_tv_cnt.setText(Integer.toString(cnt));

	     ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
	        		_context).build();
	     ImageLoader.getInstance().init(config);


            // Get singleton instance of ImageLoader
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(500))
		.build();
            ImageLoader imageLoader = ImageLoader.getInstance();
	     // Loads the cover from the local file through a file URI. When loading completes, the
	     // image view also plays the fade_in animation.
	     imageLoader.displayImage("file:///"+path, holder.ui_iv_image, defaultOptions,
		new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Animation anim = AnimationUtils.loadAnimation(AlbumActivity.this, R.anim.fade_in);
				view.setAnimation(anim);
				anim.start();
		    		}
		});

			//========================================================================Listener
            // For menu select
            holder.ui_ll_albumitem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click listener is reattached on every bind because a recycled row may now
				// show a different position. It opens the selection screen for this row's bucket
				// and forwards the allowed selection count.
				Intent goSelect = new Intent(_context, AlbumSelectActivity.class);
				goSelect.putExtra("Bucket", items.get(position)._bucket);
				goSelect.putExtra("SelectionCount", _mSelectionCount);
				startActivityForResult(goSelect, REQUEST_CODE_ALBUMSELECT);
			}
		});

            return convertView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 // Only the selection request is handled; other request codes are ignored.
    	 switch (requestCode) {
    		case (REQUEST_CODE_ALBUMSELECT):
    			 // A successful selection is passed to this activity's caller and the album list
    			 // closes. Any other result sets RESULT_CANCELED but leaves the list open for
    			 // another choice.
    			 if(resultCode == Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
    		 	 finish();
			} else {
			setResult(Activity.RESULT_CANCELED);
			}
			break;
    	 default:
		break;
    	 }
    }
    
    /* Key event */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		setResult(Activity.RESULT_CANCELED);
    		finish();
    	}
    	// Back is consumed here: it returns true after finishing with RESULT_CANCELED. Every other
    	// key goes to the superclass.
    	return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
