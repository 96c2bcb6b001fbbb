/*
 * Lists the device's video folders, one row per media-store bucket with its video count and a
 * thumbnail, and opens VideoSelectActivity for the tapped bucket. onCreate runs LoadLayout,
 * LoadData and then ShowData. LoadData fills _mVideoLists from a media-store query, and the
 * adapter reads that same list object by position. A row's thumbnail comes from
 * GetThumbnailPathFromVideo, or is built from the video file when no thumbnail is stored. When the
 * child screen returns RESULT_OK this screen also finishes with RESULT_OK; Cancel and Back finish
 * with RESULT_CANCELED.
 */
package com.torrero.mubl.upload;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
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

public class VideoActivity extends StandardActivity {
	private ListView ui_lv_albumview;

	/**
	 * Request code for launching VideoSelectActivity; onActivityResult only acts on results that
	 * carry it.
	 */
	private final static int			REQUEST_CODE_VIDEOSELECT = 101;

	/**
	 * One entry per distinct bucket, filled by LoadData and handed by reference to VideoAdapter.
	 */
	private ArrayList<Videos> _mVideoLists = new ArrayList<Videos>( );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.album_activity);

        // ShowData needs the list view found here and the list filled by LoadData, so these three
        // calls must keep this order.
        LoadLayout();
        LoadData();
        ShowData();
    }

	private void ShowData() {
        VideoAdapter m_adapter = new VideoAdapter(this._context, _mVideoLists, R.layout.row_album);
        ui_lv_albumview.setAdapter(m_adapter);
	}

	private void LoadData() {
		_mVideoLists.clear( );

		// Only the bucket name and file path are read from each row.
		String[ ] projection = { MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA };
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cur = managedQuery( videos, projection, "", null, "" );
		Log.i( "ListingVideos", " query count=" + cur.getCount( ) );

		// moveToFirst is false when the store holds no videos, which leaves the list empty and the
		// list view without rows.
		if ( cur.moveToFirst( )) {
			String bucket;
			int bucketColumn = cur.getColumnIndex( MediaStore.Video.Media.BUCKET_DISPLAY_NAME );
			String	path;
			int pathColumn = cur.getColumnIndex( MediaStore.Video.Media.DATA );
			do {
				bucket = cur.getString( bucketColumn );
				path = cur.getString( pathColumn );
				Log.i( "ListingVideos", " bucket=" + bucket + " path=" + path );

				// group videos by bucket, counting how many each bucket holds
				boolean		_isFind = false;
				// Linear search by bucket name; TextUtils.equals also matches two null names, so
				// videos without a bucket share one row. Example: rows (Camera, a.mp4), (Camera,
				// b.mp4), (Movies, c.mp4) give Camera with count 2 and path a.mp4, then Movies
				// with count 1 and path c.mp4.
				for ( int i = 0; i < _mVideoLists.size( ); i++ )
					{
					if ( TextUtils.equals( _mVideoLists.get( i )._bucket, bucket ))
						{
						_isFind = true;
						int cnt = _mVideoLists.get( i )._cnt + 1;
						_mVideoLists.get( i ).setCount( cnt );
						break;
						}
					}

				if ( !_isFind )
					{
					// The first video seen in a bucket becomes its _path, which the row uses for
					// its thumbnail; later videos in that bucket only raise the count.
					Videos video = new Videos( bucket, 1, path );
					_mVideoLists.add( video );
					}
			} while ( cur.moveToNext( ));
		}
	}

	@Override
	protected void onResume( ) {
		super.onResume( );

		InitActivity( );
	}

	@Override
	protected void onDestroy( ) {
		super.onDestroy( );
	}

	private void InitActivity( ) {
	}

	private void LoadLayout( ) {
		ui_lv_albumview = ( ListView ) findViewById( R.id.lsv_album_list );

		// Cancel closes the screen with RESULT_CANCELED.
		TextView	ui_tv_cancel = ( TextView ) findViewById( R.id.tv_album_cancel );
		ui_tv_cancel.setOnClickListener
					(
					new View.OnClickListener( )
						{
		                @Override
		                public void onClick( View v )
		                	{
		                	setResult( RESULT_CANCELED );

		                	finish( );
		                	}
		            	}
		            );
	}

	@Override
	public void onActivityResult( final int requestCode, int resultCode, Intent data )
		{
		// On OK this screen finishes as well, passing RESULT_OK up; any other result records
		// RESULT_CANCELED but leaves the screen open so another bucket can be chosen.
		switch ( requestCode )
			{
			case REQUEST_CODE_VIDEOSELECT:
				if ( resultCode == RESULT_OK )
					{
					setResult( RESULT_OK );

					finish( );
					}
				else
					setResult( RESULT_CANCELED );
				break;
			}
		}

    /**
     * Back closes the screen with RESULT_CANCELED. Other keys go on to the system.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event)
    	{            
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    		{
    		setResult( RESULT_CANCELED );

            finish();
    	    }
    	
    	// Returning true for Back marks the key as handled, so the default Back handling does not
    	// run after finish.
    	return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown( keyCode, event );
    	}

	/**
	 * Binds each Videos entry to a row: bucket name, count, thumbnail, and a click handler that
	 * opens that bucket's video grid.
	 */
	private class VideoAdapter extends BaseAdapter {
		private LayoutInflater    mLayoutInflater;
		private ArrayList<Videos> items ;
		int resource;
		Holder holder = null;

		public VideoAdapter( Context context, ArrayList<Videos> mExamItemArrayList, int resource ) {
			this.items = mExamItemArrayList;
			mLayoutInflater = LayoutInflater.from( context );
			this.resource=resource;
		}

        public int getCount() {
            return items.size();
        }

        /**
         * Rows are read by position straight from items in getView, so getItem and getItemId carry
         * no data.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            holder = new Holder();
            // A recycled row reuses the Holder stored in its tag, so the child views are looked up
            // only when a row is first inflated.
            if(convertView == null){
                convertView = mLayoutInflater.inflate( resource, null );

                holder.ui_tv_bucket = ( TextView )convertView.findViewById( R.id.tv_album_bucket );
                holder.ui_tv_cnt = ( TextView )convertView.findViewById( R.id.tv_album_cnt );
                holder.ui_iv_image = ( ImageView )convertView.findViewById( R.id.iv_album_image );
                holder.ui_ll_albumitem = ( LinearLayout )convertView.findViewById( R.id.ll_album_item );

                convertView.setTag(holder);
            } else {
                holder = ( Holder ) convertView.getTag();
            }

            String	bucket = items.get( position )._bucket;
            String  path = items.get( position )._path;
            int cnt = items.get( position )._cnt;

            holder.ui_tv_bucket.setText( bucket );
            holder.ui_tv_cnt.setText( Integer.toString( cnt ));

            // An empty result means the media store has no thumbnail row for this video.
            String thumbpath = GetThumbnailPathFromVideo( path );
            if ( thumbpath.length( ) == 0 )
            	{
            	// no stored thumbnail: build one from the video file itself
            	Bitmap thumb = ThumbnailUtils.createVideoThumbnail( path.replace( "/storage/emulated/0/", "/sdcard/" ), MediaStore.Images.Thumbnails.MINI_KIND);
            	holder.ui_iv_image.setImageBitmap( thumb );
            	}
            else
            	{
        		// Stored thumbnails are shown through Universal Image Loader with memory and disk
        		// caching and a 500 ms fade-in; the loader is initialised here before each display
        		// call.
        		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder( _context ).build( );
        		ImageLoader.getInstance( ).init( config );

        		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder( )
        			.cacheInMemory( )
        			.cacheOnDisc( )
        			.displayer( new FadeInBitmapDisplayer( 500 ))
        			.build( );

	    		// The thumbnail's file path is turned into a file URI for the loader; once loading
	    		// completes, the fade_in animation is also played on the image.
	    		ImageLoader.getInstance( ).displayImage
	    			(
        			"file:///" + thumbpath,
        			holder.ui_iv_image, 
        			defaultOptions,
        			new SimpleImageLoadingListener( )
	    					{
				    		@Override
				    		public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage )
				    			{ 
				    			Animation     anim = AnimationUtils.loadAnimation( VideoActivity.this, R.anim.fade_in	);

				    			holder.ui_iv_image.setAnimation( anim );
				    			anim.start( );
				    			}
	    					}
        			);
            	}

            // The listener is set on every bind, so a recycled row opens the bucket at its current
            // position; the bucket name goes in the Bucket extra that VideoSelectActivity filters
            // on.
            holder.ui_ll_albumitem.setOnClickListener( 
        			new View.OnClickListener( )
        				{
    	                @Override
    	                public void onClick( View v )
    	                	{
    	                	Intent goSelect = new Intent( _context, VideoSelectActivity.class );
    	                	goSelect.putExtra( "Bucket", items.get( position )._bucket );
    	                	startActivityForResult( goSelect, REQUEST_CODE_VIDEOSELECT );
    	                	}
    					}
            		);

            return convertView;
        }

        /**
         * Caches one row's child views; stored as the row view's tag.
         */
        private class Holder {
        	TextView ui_tv_bucket;
        	TextView ui_tv_cnt;
        	ImageView ui_iv_image;
        	LinearLayout ui_ll_albumitem;
        	}
    }

	/**
	 * Two media-store lookups: first the video's _id by exact DATA match on path, then the _data
	 * column of the first thumbnail row whose VIDEO_ID equals that id. Returns an empty string
	 * when either lookup finds no row, which callers read as no stored thumbnail. Both cursors are
	 * closed before returning.
	 */
	public String GetThumbnailPathFromVideo( String path )
		{
		Uri       videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[ ] _id_Projection = { "_id" };
		String    _id_where = MediaStore.Video.Media.DATA + "=?";
		String[ ] _id_whereVal = { path };
		Cursor    media = getContentResolver( ).query( videos, _id_Projection, _id_where, _id_whereVal, null );

		String _path = "";
		if ( media.moveToFirst( ))
			{
			String videoId = media.getString( 0 );

			Uri    thumbnailsUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
			String[ ] thumbnailColumns = { "_data" };
			String    thumbWhere = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
			String[ ] thumbvVal = { videoId };
			Cursor c = getContentResolver( ).query( thumbnailsUri, thumbnailColumns, thumbWhere, thumbvVal, null );
			if ( c.moveToFirst( ))
				{
				try
					{ _path = c.getString( 0 ); }
				catch ( Exception e )
					{ e.printStackTrace( ); }
				}
			c.close( );
			}
		media.close( );

		return _path;
		}
}
