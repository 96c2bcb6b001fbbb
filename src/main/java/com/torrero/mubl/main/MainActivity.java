/*
 * Runs the main screen: a bottom bar of four tabs swaps fragments in one container, and the
 * activity also drives a background pipeline that turns local projects into server-rendered
 * videos. On start it asks the server which projects are done and marks them finished in SQLite.
 * It then loads projects in state 2 (files still to upload) or state 3 (server rendering) into
 * _videoList, and queues the state 2 ones in _uploadList. A polling thread uploads the pending
 * scene files of the queue head, then posts a JSON scene description that starts processing and
 * moves the project to state 3. Render progress arrives over a WAMP subscription and updates
 * f_percent until the project reaches state 0; the _isUploading flag keeps one video in flight,
 * and message 100 asks the editing list fragment to redraw.
 */
package com.torrero.mubl.main;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.create.ChooseThemaBgFragment;
import com.torrero.mubl.editing.EditingCreateVideoFragment;
import com.torrero.mubl.editing.EditingMainFragment;
import com.torrero.mubl.logger.Logger;
import com.torrero.mubl.models.MCreateVideo;
import com.torrero.mubl.models.MEvent;
import com.torrero.mubl.models.MMusicItem;
import com.torrero.mubl.models.MPhotoItem;
import com.torrero.mubl.models.MTextItem;
import com.torrero.mubl.models.MThemaItem;
import com.torrero.mubl.models.MVideoItem;
import com.torrero.mubl.more.MoreFragment;
import com.torrero.mubl.myvideo.MyVideoFragment;
import com.torrero.mubl.myvideo.MyVideoViewFragment;
import com.torrero.mubl.utils.Utils;

import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampConnection;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends StandardActivity implements View.OnClickListener {
	private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Holds the client only while UploadFile's POST runs and is set back to null once the response
     * arrives. An exception thrown by execute skips that reset, so the field keeps the last
     * client.
     */
    public HttpClient mHttpClient;

	public EditingCreateVideoFragment _createVideoFragment = null;

	/**
	 * Tab containers, labels and icons, all bound once in LoadLayout and restyled by UpdateBotUi.
	 */
	private ViewGroup mVgMainMyVideo;
	private ViewGroup mVgMainEditing;
	private ViewGroup mVgMainCreate;
	private ViewGroup mVgMainMore;

	private TextView ui_txvMyVideo;
	private TextView ui_txvEditing;
	private TextView ui_txvCreate;
	private TextView ui_txvMore;
	
	private ImageView ui_ivMyVideo;
	private ImageView ui_ivEditing;
	private ImageView ui_ivCreate;
	private ImageView ui_ivMore;

	/**
	 * Last single-video view built by ChangeFragment(5); onActivityResult forwards results to it.
	 */
	private MyVideoViewFragment mVideoViewFragment;
	/**
	 * Index of the shown screen, using ChangeFragment's categories 0 to 5; the start value 3
	 * matches the create screen that GetVideoList opens on the first load.
	 */
	private int _curFragIndex = 3;

	/**
	 * Set in onCreate and returned by getActivity, so the most recently created instance is the
	 * one reachable statically.
	 */
	private static MainActivity mActivity;

	public int _myvideo_albumid;	// selected album id

	public void SetMyVideoAlbumID(int id)
	{
		_myvideo_albumid = id;
	}

	/**
	 * _videoList holds every project in state 2 or 3 for the editing list. _uploadList holds the
	 * state 2 ones still to send, and every upload step works on its element 0.
	 */
	public ArrayList<MCreateVideo> _videoList = new ArrayList<MCreateVideo>();
	public ArrayList<MCreateVideo> _uploadList = new ArrayList<MCreateVideo>();

	/**
	 * Polls about every 100 ms while idle: when no upload is running and the queue is non-empty,
	 * it runs one upload pass for the head video. Thread.start may be called only once per thread,
	 * which is why GetVideoList guards its start call with _isRunThreadForUpload.
	 */
	private Thread startUploadThread = new Thread(new Runnable() {
        public void run() {
            while(_isRunThreadForUpload) {
	            if (!_isUploading) {
	                try {
		                if (_uploadList.size() > 0) {
		                    UploadFilesForMakeVideo();
		                }
	                    Thread.sleep(100);
	                } catch (Throwable e) {
	                	_isUploading = false; // a failed pass must not stop the uploads for good
	                }
                }
            }
        }
    });
	
    /**
     * Volatile because the upload thread sets it while the request callbacks clear it, and the
     * polling loop must see each change. True means a pass, or the process request that follows
     * it, is still pending.
     */
    private volatile boolean _isUploading = false;
	
    /**
     * Scratch data for MakeJsonForMakeVideo: _scenesList is filled by GetWholeSceneData and
     * _resourceList by AddFileNameToResourceTable, and both are rebuilt on each call.
     */
    private ArrayList<MThemaItem> _scenesList = new ArrayList<MThemaItem>();
    private HashMap<String, Integer> _resourceList = new HashMap<String, Integer>();
	
	/**
	 * A scene still to upload: its t_scenes rowid and its type, which picks the detail table that
	 * holds the source file path.
	 */
	private class MTScene {
		public int rowid;
		public int type;
	}

	/**
	 * One connection object for the activity's life; connectSocket reuses it and onDestroy
	 * disconnects it.
	 */
	private Wamp mWampConnection = new WampConnection();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static instance is set before the layout and data loading run, so code reached from
		// them can use getActivity. GetCompletePreviewVideos then starts the server check that
		// leads to the first list load.
		MainActivity.mActivity = this;
		setContentView(R.layout.main_activity);
		this.LoadLayout();
		this.GetCompletePreviewVideos();
    }
    
    @Override
    protected void onDestroy() {
        // A failed disconnect is only logged, so super.onDestroy still runs.
        try{
        	if (mWampConnection!=null) {
        		mWampConnection.disconnect();
        	}
        } catch (Exception e) {
			e.printStackTrace();
		}
        super.onDestroy();
    }

	@Override
	protected void onResume() {		
		super.onResume();
		
		// Commons.g_refreshDataType is a one-shot signal left by another screen. Value 6 reloads
		// the video data and opens the create-video list, inside the current editing fragment on
		// tab 1 and otherwise through category 2. Value 5 refreshes the saved list on tab 1; 2 and
		// 3 reload the my-video list or the single view. Each cast assumes the container holds the
		// fragment that the value implies.
		Fragment f = this.getActivity().getSupportFragmentManager().findFragmentById(R.id.lly_main_fragmentbg);
		if (Commons.g_refreshDataType == 6) {
			if (_curFragIndex == 1) {
				EditingMainFragment editingMain = (EditingMainFragment) f;
				this.GetVideoData();
				editingMain.ChangeFragmentToCreateVideo();
			} else {
				this.GetVideoData();
				this.ChangeFragment(2);
			}
		} else if(_curFragIndex == 1) {
			EditingMainFragment editingMain = (EditingMainFragment) f;
			if (Commons.g_refreshDataType == 5) {
				editingMain.UpdateSavedFragment(); 
			}
		} else if(Commons.g_refreshDataType == 2) {
			MyVideoFragment myvidFrag = (MyVideoFragment) f;
			myvidFrag.GetData();
		} else if(Commons.g_refreshDataType == 3) {
			MyVideoViewFragment myvidFrag = (MyVideoViewFragment) f;
			myvidFrag.GetData();
		}
		// Reset after every branch so the same signal is not handled again on the next resume.
		Commons.g_refreshDataType = 0;
	}

	/**
	 * Binds the four tab containers to onClick and caches their labels and icons for UpdateBotUi;
	 * it must run after setContentView so findViewById can find them.
	 */
	private void LoadLayout() {
		this.mVgMainMyVideo = (ViewGroup) this.findViewById(R.id.vg_main_myvideo);
		this.mVgMainMyVideo.setOnClickListener(this);
		this.mVgMainEditing = (ViewGroup) this.findViewById(R.id.vg_main_editing);
		this.mVgMainEditing.setOnClickListener(this);
		this.mVgMainCreate = (ViewGroup) this.findViewById(R.id.vg_main_create);
		this.mVgMainCreate.setOnClickListener(this);
		this.mVgMainMore = (ViewGroup) this.findViewById(R.id.vg_main_more);
		this.mVgMainMore.setOnClickListener(this);
		
		this.ui_txvMyVideo = (TextView) this.findViewById(R.id.txv_main_myvideo);
		this.ui_txvEditing = (TextView) this.findViewById(R.id.txv_main_editing);
		this.ui_txvCreate = (TextView) this.findViewById(R.id.txv_main_create);
		this.ui_txvMore = (TextView) this.findViewById(R.id.txv_main_more);

		this.ui_ivMyVideo = (ImageView) this.findViewById(R.id.iv_main_myvideo);
		this.ui_ivEditing = (ImageView) this.findViewById(R.id.iv_main_editing);
		this.ui_ivCreate = (ImageView) this.findViewById(R.id.iv_main_create);
		this.ui_ivMore = (ImageView) this.findViewById(R.id.iv_main_more);
	}
	
	@Override
	public void finish() {
		super.finishWithoutAnimation();
	}

	/**
	 * Resets all four tabs to the grey unselected look first, so only the tab picked by
	 * _curFragIndex ends up highlighted. Categories 1 and 2 both light the editing tab. Index 5
	 * matches no case and would leave every tab unselected, which is why ChangeFragment skips this
	 * call for it.
	 */
	private void UpdateBotUi() {		
		this.ui_txvMyVideo.setTextColor(this.getResources().getColor(R.color.color_b0b0b0));
		this.ui_txvEditing.setTextColor(this.getResources().getColor(R.color.color_b0b0b0));
		this.ui_txvCreate.setTextColor(this.getResources().getColor(R.color.color_b0b0b0));
		this.ui_txvMore.setTextColor(this.getResources().getColor(R.color.color_b0b0b0));
		this.ui_ivMyVideo.setBackgroundResource(R.drawable.mainmenu_btn_myvideo_unselect);
		this.ui_ivEditing.setBackgroundResource(R.drawable.mainmenu_btn_editing_unselect2);
		this.ui_ivCreate.setBackgroundResource(R.drawable.mainmenu_btn_create_unselect);
		this.ui_ivMore.setBackgroundResource(R.drawable.mainmenu_btn_more_unselect);
		
		switch(this._curFragIndex)
		{
		case 0: // myvideo
			this.ui_txvMyVideo.setTextColor(this.getResources().getColor(R.color.color_309bac));
			this.ui_ivMyVideo.setBackgroundResource(R.drawable.mainmenu_btn_myvideo_select);
			break;
		case 1: // editing
		case 2:
			this.ui_txvEditing.setTextColor(this.getResources().getColor(R.color.color_a460a0));
			this.ui_ivEditing.setBackgroundResource(R.drawable.mainmenu_btn_editing_select2);
			break;
		case 3: // create
			this.ui_txvCreate.setTextColor(this.getResources().getColor(R.color.color_df565e));
			this.ui_ivCreate.setBackgroundResource(R.drawable.mainmenu_btn_create_select);
			break;
		case 4: // more
			this.ui_txvMore.setTextColor(this.getResources().getColor(R.color.color_ffa000));
			this.ui_ivMore.setBackgroundResource(R.drawable.mainmenu_btn_more_select);
			break;
		}
	}

	/**
	 * Builds a new fragment for the category and replaces the container content with it; category
	 * 2 builds the editing screen with argument 1. The index is stored before the commit, so
	 * onClick, onKeyDown, onResume and onActivityResult all see the new screen.
	 */
	public void ChangeFragment(int category) {
		Fragment newFragment = null;
		switch (category) {
		case 0: // myvideo
			newFragment = new MyVideoFragment(this);
			break;
		case 1: // editing
			newFragment = new EditingMainFragment(this);
			break;
		case 2: // editing
			newFragment = new EditingMainFragment(this, 1);
			break;
		case 3: // create
			Commons.g_create_page_index = 200;
			newFragment = new ChooseThemaBgFragment(this);
			break;
		case 4: // more
			newFragment = new MoreFragment(this);
			break;
		case 5: // single video view
			newFragment = new MyVideoViewFragment(this);
			mVideoViewFragment = (MyVideoViewFragment)newFragment;
			break;
		}
		
		_curFragIndex = category;

		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.lly_main_fragmentbg, newFragment);
		// commitAllowingStateLoss lets the replace go through even after the activity state has
		// been saved, as can happen when this is reached from onResume or from network callbacks.
		// The change can be lost if the activity is then recreated.
		transaction.commitAllowingStateLoss();
		if(_curFragIndex <= 4)
			this.UpdateBotUi();
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only while category 5 is shown, and only to the instance
		// ChangeFragment(5) last created.
		if(this._curFragIndex == 5)
		{
			mVideoViewFragment.onFragmentResult(requestCode, resultCode, data);
		}
    }

	@Override
	public void onClick(View v) {
		// Tapping the current tab does nothing, so its fragment is not rebuilt. The editing check
		// compares against 1 only: while category 2 is shown, tapping editing replaces it with the
		// plain category 1 screen.
		switch (v.getId()) {
			case R.id.vg_main_myvideo:
				if (_curFragIndex != 0)
					this.ChangeFragment(0);
				break;
			case R.id.vg_main_editing:
				if (_curFragIndex != 1)
					this.ChangeFragment(1);
				break;
			case R.id.vg_main_create:
				if (_curFragIndex != 3)
					this.ChangeFragment(3);
				break;
			case R.id.vg_main_more:
				if (_curFragIndex != 4)
					this.ChangeFragment(4);
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// From the single-video view, back returns to the my-video list and consumes the key
			// instead of closing the activity.
			if(_curFragIndex == 5)
			{
				// back to the video list
				this.ChangeFragment(0);
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	public static MainActivity getActivity() {
		return mActivity;
	}

    // get data from both server and local db
    private void GetCompletePreviewVideos() {
        // Asks the server for the user's mubls, passing g_acs and the platform in the query. Both
        // the success and error listeners go on to GetVideoData, so the local list loads whether
        // or not the server answered. A body that fails to parse is only logged before the local
        // load.
        final String url = "https://api.videoapp.example/api/2.0/mubl?acs=" + Commons.g_acs + "&platform=android";
        StringRequest strReq = new StringRequest(Request.Method.GET,
	    	    url, new Response.Listener<String>() {
	    	 
	    	    @Override
	    	    public void onResponse(String json) {
	    	        try {
			    	    JSONObject response = new JSONObject(json);

						ParseJSON(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    	        GetVideoData();
	    	    }
	    	}, new Response.ErrorListener() {
	    	    @Override
	    	    public void onErrorResponse(VolleyError error) {
	    	        GetVideoData();
	    	    }
	    	}) {
	    	    @Override
	    	    protected Map<String, String> getParams() { 
	    	        Map<String, String> params = new HashMap<String, String>();
	    	        return params;
	    	    }
	    	};
	 
	    	// Adding request to request queue
	    	MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

    /**
     * For each id in the mubls array, the local project with that f_muble_id gets percent 100 and
     * state 0, unless its state is 1, which the where clause leaves alone. Each update has its own
     * catch, so one failing statement does not stop the rest. A missing array or id is only logged
     * and ends the loop.
     */
    protected void ParseJSON(JSONObject response) {
        try {
        	JSONArray mubls = response.getJSONArray("mubls");
        	for (int i = 0; i < mubls.length(); i++) {
        		JSONObject mubl = mubls.getJSONObject(i);
        		
        		int id = mubl.getInt("id");
        		try {
            		String sql = "update t_project set f_percent='100', f_state='0' where f_muble_id='" + id + "' and f_state!=1";
                    Commons.g_SqliteDb.execSQL(sql);	
        		} catch(Exception e){}
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        
    }
	
	/**
	 * Shows the loading dialog that GetVideoList closes when it finishes; callers here are the
	 * request callbacks and onResume.
	 */
	public void GetVideoData() {
		this.ShowProgress(this.getString(R.string.str_loading));
		GetVideoList();
	}

    // get up-loading list(list for making video) and preview making list
	private void GetVideoList() {
		// _videoList is rebuilt from scratch on every call, while _uploadList only grows here.
		_videoList.clear();
		// the upload thread may be working on _uploadList: it is kept, and only the videos it
		// lacks are added

		try {
			// Only projects still uploading (2) or rendering (3) are listed, oldest f_video_date
			// first, and new entries join _uploadList in the same order.
			String sql = "select rowid,* from t_project where f_state='2' OR f_state='3' order by f_video_date ASC";
			Cursor projCursor = Commons.g_SqliteDb.rawQuery(sql, null);
			
			if (projCursor.moveToFirst()) {
				do {
					try {
		    			MCreateVideo bufVideo = new MCreateVideo();
		    			int bufIndex;
		    			
						bufIndex = projCursor.getColumnIndex("rowid");
		    			bufVideo.ROWID = projCursor.getInt(bufIndex);
		    			
			    		bufIndex = projCursor.getColumnIndex("f_th_thumb");
			    		bufVideo.thumb = projCursor.getString(bufIndex);

			    		bufIndex = projCursor.getColumnIndex("f_th_id");
			    		bufVideo.thema_id = projCursor.getString(bufIndex);

			    		bufIndex = projCursor.getColumnIndex("f_muble_id");
			    		bufVideo.mubl_id = projCursor.getString(bufIndex);
			    		
			    		bufIndex = projCursor.getColumnIndex("f_project_id");
			    		bufVideo.project_id = projCursor.getString(bufIndex);

			    		bufIndex = projCursor.getColumnIndex("f_title");
			    		bufVideo.title = projCursor.getString(bufIndex);
			    		// Null title and content become empty strings, so later code never sees
			    		// null text.
			    		if (bufVideo.title==null) {
			    			bufVideo.title = "";
			    		}

			    		bufIndex = projCursor.getColumnIndex("f_content");
			    		bufVideo.content = projCursor.getString(bufIndex);			
			    		if (bufVideo.content==null) {
			    			bufVideo.content = "";
			    		}

			    		bufIndex = projCursor.getColumnIndex("f_state");
			    		bufVideo.state = projCursor.getInt(bufIndex);
				    	// State 2 rows need the upload counters; state 3 rows need the render
				    	// percent instead.
				    	if (bufVideo.state == 2) {
				    		// get uploaded and all number of scene in order to up-load
				    		String count = this.GetCountsForUpload(bufVideo.ROWID);
				    		int allCount = 0;
				    		int uploadedCount = 0;
				    		// Counts come back as uploaded::all, so "2::5" gives 2 uploaded of 5.
				    		// A null or malformed value leaves both at 0.
				    		if (count!=null && count.split("::").length==2) {
					    		uploadedCount = Integer.parseInt(count.split("::")[0]);
					    		allCount = Integer.parseInt(count.split("::")[1]);
				    		}

			    			bufVideo.all_count = allCount;
			    			bufVideo.uploaded_count = uploadedCount;
				    		
				    		// Duplicate check by ROWID: a project that is already queued, possibly
				    		// mid-upload, is not added again, so repeated reloads never queue one
				    		// project twice.
				    		boolean queued = false;
				    		for (int i = 0; i < _uploadList.size(); i++)
				    			queued |= _uploadList.get(i).ROWID == bufVideo.ROWID;
				    		if (!queued)
				    			_uploadList.add(bufVideo);
				    	} else {
				    		// get preview video generating percent
				    		bufIndex = projCursor.getColumnIndex("f_percent");
				    		// Rendering projects show the percent last stored by
				    		// ProcUpdateVideoPercent.
				    		bufVideo.render_percent = projCursor.getInt(bufIndex);
				    	}
			    		_videoList.add(bufVideo);
					} catch(Exception e)
					{
						e.printStackTrace();
					}
				} while (projCursor.moveToNext());
			}
			
			projCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The dialog closes even when the query failed, leaving whatever rows were read.
		this.CloseProgress();
		
		if (!_isRunThreadForUpload) {
			// start the upload thread and the socket only once
			this.ChangeFragment(3);
			
			// The flag is set right before start, so a later call cannot start the same Thread
			// again, which would throw IllegalThreadStateException. This first load is also the
			// only one that switches to the create tab.
			_isRunThreadForUpload = true;
			this.startUploadThread.start();
			
			connectSocket();
		}
	}
	
    // get uploaded and all number of scene in order to up-load
    public String GetCountsForUpload(int rowid) {
    	int allCount = 0;
    	int uploadedCount = 0;
    	
    	try {
    		String sql = "select rowid,* from t_scenes where f_pno='" + rowid + "'";
    		Cursor bufCursor = Commons.g_SqliteDb.rawQuery(sql, null);
    		if (bufCursor.moveToFirst()) {
	    		do {				
					try {
	        			int bufIndex;
	        			int sceneType;
	        			int state;
	        			
	    				bufIndex = bufCursor.getColumnIndex("f_type");
	    				sceneType = bufCursor.getInt(bufIndex);

	    				bufIndex = bufCursor.getColumnIndex("f_state");
	    				state = bufCursor.getInt(bufIndex);
	    				
	    				switch(sceneType) {
		    			case MThemaItem.ITEM_TYPE_PHOTO: // photo scene
		    			case MThemaItem.ITEM_TYPE_VIDEO: // video scene
		    			case MThemaItem.ITEM_TYPE_MUSIC: // music scene
		    				allCount ++;
		    				if (state==1) {
			    				uploadedCount ++;
		    				}
		    			}
					} catch(Exception e)
					{
						e.printStackTrace();
					}
	    		} while(bufCursor.moveToNext());
    		}
    		bufCursor.close();
    	} catch(Exception e)
    	{
    		e.printStackTrace();
    	}

    	return uploadedCount + "::" + allCount;
    }
    
    // up-load for make video
    private void UploadFilesForMakeVideo() {
    	// Runs on the upload thread. Setting the flag first stops the poll loop from starting a
    	// second pass. It is cleared on failure below, or later by the process request callbacks,
    	// so the next video waits for the server's answer.
    	this._isUploading = true;

    	// Every helper below reads element 0 as well, so the head must stay the same through the
    	// pass; only UploadFile's own removal changes it.
    	MCreateVideo curUploadVideo = this._uploadList.get(0);
    	ArrayList<MTScene> uploadSceneIds = new ArrayList<MTScene>();
    	
    	// only get scenes not yet up-loaded
    	try {
    		// Only scenes with f_state 0 and an uploadable type are picked, in rowid order, so a
    		// pass resumes after the scenes an earlier pass already sent. When none remain, the
    		// loop below is skipped and the process request goes out at once.
    		String sql = "select rowid, * from t_scenes where f_pno='" + curUploadVideo.ROWID + "' and f_state='0' order by rowid ASC";
    		Cursor bufCursor = Commons.g_SqliteDb.rawQuery(sql, null);
    		if (bufCursor.moveToFirst()) {
	    		do {				
	    			try{
		    			int bufIndex;
		    			int rowid;
		    			int type;
		    			
						bufIndex = bufCursor.getColumnIndex("rowid");
		    			rowid = bufCursor.getInt(bufIndex);
		    			bufIndex = bufCursor.getColumnIndex("f_type");
		    			type = bufCursor.getInt(bufIndex);
		    			
		    			switch(type) {
		    			case MThemaItem.ITEM_TYPE_PHOTO: // photo scene
		    			case MThemaItem.ITEM_TYPE_VIDEO: // video scene
		    			case MThemaItem.ITEM_TYPE_MUSIC: // music scene
			    			MTScene bufTscene = new MTScene();
			    			bufTscene.rowid = rowid;
			    			bufTscene.type = type;
			    			uploadSceneIds.add(bufTscene);
		    				break;
		    			}
	    			} catch (Exception e) {
						e.printStackTrace();
					}
	    		} while(bufCursor.moveToNext());
    		}
    		if (bufCursor!=null) {
	    		bufCursor.close();
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	boolean result = true;
    	Cursor bufCursor = null;
    	String filepath = "", sql;
    	
    	// upload each remaining scene
    	int count = uploadSceneIds.size();
    	for (int index=0; index!=count; index++) {
    		
    		// get scene data
    		bufCursor = null;
    		filepath = "";
    		// Each type keeps its source path in its own table: f_src for photos and videos,
    		// f_music for music. A scene without a detail row keeps the empty path, which fails
    		// UploadFile's exists check.
    		switch(uploadSceneIds.get(index).type) {
    		case MThemaItem.ITEM_TYPE_PHOTO: // photo
    			sql = "select * from t_photoscene where f_sno='" + uploadSceneIds.get(index).rowid + "'";
    			bufCursor = Commons.g_SqliteDb.rawQuery(sql, null);
    			if (bufCursor.moveToFirst()) {
    				filepath = bufCursor.getString(bufCursor.getColumnIndex("f_src"));
    			}
    			break;
    		case MThemaItem.ITEM_TYPE_VIDEO: // video
    			sql = "select * from t_videoscene where f_sno='" + uploadSceneIds.get(index).rowid + "'";
    			bufCursor = Commons.g_SqliteDb.rawQuery(sql, null);
    			if (bufCursor.moveToFirst()) {
    				filepath = bufCursor.getString(bufCursor.getColumnIndex("f_src"));
    			}
    			break;
    		case MThemaItem.ITEM_TYPE_MUSIC: // audio
    			sql = "select * from t_musicscene where f_sno='" + uploadSceneIds.get(index).rowid + "'";
    			bufCursor = Commons.g_SqliteDb.rawQuery(sql, null);
    			if (bufCursor.moveToFirst()) {
    				filepath = bufCursor.getString(bufCursor.getColumnIndex("f_music"));
    			}
    			break;
    		}

    		// The per-type cursor is closed before the network call.
    		if(bufCursor != null) {
    			bufCursor.close();
    		}
    		
    		// do uploading
    		String fileName = UploadFile(filepath);
    		// A null name stops the pass at the first failed file. Scenes already sent stay
    		// marked, so the next pass sends only the rest.
    		if (fileName==null) {
    			result = false;
    			break;
    		}
    		try {
            	// The server's file name is bound as a parameter and stored with state 1.
            	// GetWholeSceneData later reads this f_filename for the scene JSON.
            	sql = "update t_scenes set f_state='1', f_filename=? where ROWID='" + uploadSceneIds.get(index).rowid + "'";
                Commons.g_SqliteDb.execSQL(sql, new Object[] { fileName });
                
                // update count of uploaded scenes
                int videoCount = _videoList.size();
        		// Finds the queue head in _videoList by ROWID and bumps its counter, for example 2
        		// of 4 becomes 3 of 4, before message 100 redraws the list.
        		for (int m=0; m<videoCount; m++) {
        			if (this._uploadList.get(0).ROWID == this._videoList.get(m).ROWID) {
        				// found uploading video
            			MCreateVideo bufVideo = this._videoList.get(m);
            			bufVideo.uploaded_count++;
        				break;
        			}
        		}
        		
        		// update listview
    			Message msg = new Message();
    			msg.what = 100;
    			_handler.sendMessage(msg);
            } catch (Exception e) {}
    	}

    	// result stays true when every pending scene was sent, including when there were none.
    	if (result) {
    		// request for make video in server - http request
	    	this.RequestVideoInfoData();
    	} else {
    		// swap for uploading next video (the failed one may already have left the list)
    		if (!this._uploadList.isEmpty())
    			Collections.swap(this._uploadList, 0, this._uploadList.size()-1);
    		// Releasing the flag lets the poll loop start a pass on the new head. Example: with
    		// [A, B, C] and A failing, the swap gives [C, B, A], so C goes next.
    		this._isUploading = false;
    	}
    }
    
    // upload one file and return the file name given by the server
    private String UploadFile(String sourceFileUri) {

    	// Every failure returns null, which the caller treats as a failed pass. A head with no
    	// mubl_id, a path that cannot form a File, or a missing file drops the project: its
    	// t_project row is deleted, it leaves _videoList and the list view, and it is removed from
    	// the queue. Network or parse errors only return null and keep the project queued.
    	if (Utils.isEmpty(this._uploadList.get(0).mubl_id)) {
            Commons.g_SqliteDb.delete("t_project", "ROWID=" + this._uploadList.get(0).ROWID, null);
            updateUploadingVideoListView(this._uploadList.get(0).ROWID);
            this._uploadList.remove(0);
            return null;
        }

        // Each file is posted to the video's own mubl endpoint.
        String urlServer = "https://api.videoapp.example/api/2.0/mubl/" + this._uploadList.get(0).mubl_id;

        File file ;
        try {
        	// new File throws on a null path, which a null f_src or f_music value would give.
        	file = new File(sourceFileUri);
        } catch (Exception e) {
            Commons.g_SqliteDb.delete("t_project", "ROWID=" + this._uploadList.get(0).ROWID, null);
            updateUploadingVideoListView(this._uploadList.get(0).ROWID);
            this._uploadList.remove(0);
        	return null;
        }

        if (!file.exists()) {
            Commons.g_SqliteDb.delete("t_project", "ROWID=" + this._uploadList.get(0).ROWID, null);
            updateUploadingVideoListView(this._uploadList.get(0).ROWID);
            this._uploadList.remove(0);
            this._isUploading = false;
            return null;
        }

        String fileName = null;

        try {

            DefaultHttpClient client;
            HttpParams myParams = new BasicHttpParams();
            client = new DefaultHttpClient(myParams);
            this.mHttpClient = client;

            HttpPost req = new HttpPost(urlServer);

            // Multipart form: the file goes under "attach", with g_acs and the platform as text
            // parts.
            MultipartEntity entity = new MultipartEntity();
            final FileBody fb = new FileBody(file);
            entity.addPart("attach", fb);
            try {
                entity.addPart("acs", new StringBody(Commons.g_acs));
                entity.addPart("platform", new StringBody("android"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            req.setEntity(entity);

            // execute blocks the upload thread until the server answers or the call fails.
            HttpResponse response = this.mHttpClient.execute(req);
            this.mHttpClient = null;

            String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
            // Line breaks and tabs are stripped before parsing. The reply must be a JSON object
            // with a FileName string; otherwise the exception leaves fileName null.
            strResult = strResult.replace("\n", "").replace("\r", "").replace("\t", "");
            JSONObject jsonObject = new JSONObject(strResult);
            fileName = jsonObject.getString("FileName");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return fileName;
    }

    /**
     * Called on the upload thread, so the list data changes here while the fragment is updated
     * through runOnUiThread.
     */
    private void updateUploadingVideoListView(final int rowId) {
		this.removeVideo(rowId);
		if(Commons.g_editingCreateVideoFragment != null) {
			this.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
					Commons.g_editingCreateVideoFragment.updateListView(rowId);
			    }
			});
		}
    }
    
    /**
     * Removes only the first entry with that ROWID; the break also keeps the loop from reading
     * past the shortened list.
     */
    private void removeVideo(int rowId) {
    	int size = _videoList.size();
    	for (int i=0 ; i<size ; i++) {
    		if (rowId == _videoList.get(i).ROWID) {
    			_videoList.remove(i);
    			break;
    		}
    	}
    }

    private void RequestVideoInfoData() {

        // The JSON is built before the request, while the head is still the uploaded video.
        // Success moves the project to state 3 through ProcEndUploadOneVideo. On error the head
        // leaves the queue without any change to its t_project row, so it stays in state 2 and is
        // queued again on the next GetVideoList. With all its scenes already sent, that pass goes
        // straight back to this request. Either callback clears _isUploading.
        final JSONObject jsonObj = MakeJsonForMakeVideo();
		final String url = "https://api.videoapp.example/api/2.0/mubl/" + this._uploadList.get(0).mubl_id + "/process";
		StringRequest strReq = new StringRequest(Request.Method.POST,
	    	    url, new Response.Listener<String>() {
	    	 
	    	    @Override
	    	    public void onResponse(String json) {
	                ProcEndUploadOneVideo();
	    	    }
	    	}, new Response.ErrorListener() {
	    	    @Override
	    	    public void onErrorResponse(VolleyError error) {
	    	    	_uploadList.remove(0);
	    	    	_isUploading = false;
	    	    }
	    	}) {
	    	    @Override
	    	    protected Map<String, String> getParams() { 
	    	        // Sent as form fields: g_acs, the platform, and the scene description as a
	    	        // JSON string under data.
	    	        Map<String, String> params = new HashMap<String, String>();
	    	    	params.put("acs", Commons.g_acs);
	    	    	params.put("platform", "android");
	       	    	params.put("data", jsonObj.toString());
	    	        return params;
	    	    }
	    	};
	 
	    	// Adding request to request queue
	    	MublApplication.getInstance().addToRequestQueue(strReq, url);
    }

	/**
	 * Counts how many scenes use each file name; for example, one photo file used in two scenes
	 * gives 2. MakeJsonForMakeVideo sends these counts as Resources.
	 */
	private void AddFileNameToResourceTable(String fileName) {
		Integer count = this._resourceList.get(fileName);
		if(count == null)
			this._resourceList.put(fileName, 1);
		else
			this._resourceList.put(fileName, count + 1);
    }

    // make json for make video in json
    private JSONObject MakeJsonForMakeVideo() {
    	// Reloads the head video's scenes and clears the resource counts on every call, so nothing
    	// from an earlier video carries over. Any exception is swallowed and the partly filled
    	// object is still returned.
    	JSONObject themaJson = new JSONObject();
        
        // get seens from db
        this.GetWholeSceneData();

        MCreateVideo curVideo = this._uploadList.get(0);

        // free resource list
        this._resourceList.clear();

        try {
        	themaJson.put("Theme", curVideo.thema_id);
	        themaJson.put("Type", "");
	        themaJson.put("CID", "videoapp.example");
	        themaJson.put("ID", curVideo.project_id);
	        
	        // Tracks form an array and scenes form one object keyed by Item_ names, which each
	        // track's Order array refers to.
	        JSONArray trackArray = new JSONArray();
	        JSONObject sceneObj = new JSONObject();

            // Each music or library-music scene opens a track, and the non-music scenes after it,
            // up to the next music scene, form that track's Order. Scenes before the first music
            // scene join no track. Example: [music, text, photo, music, video] gives track one
            // with Item_0 and Item_1 and track two with Item_3, since each key is the scene's list
            // index minus one.
            for (int idxTrack=0; idxTrack < this._scenesList.size(); idxTrack++) {
            	if (this._scenesList.get(idxTrack).type==MThemaItem.ITEM_TYPE_MUSIC || this._scenesList.get(idxTrack).type==MThemaItem.ITEM_TYPE_MUSICLIBRARY) {
                    // new tracks
		        	JSONObject trackItem = new JSONObject();

		        	
		        	trackItem.put("Music", this._scenesList.get(idxTrack).musicItem.music);
		        	trackItem.put("Description", this._scenesList.get(idxTrack).musicItem.descryption);
		        	trackItem.put("Type", this._scenesList.get(idxTrack).musicItem.type);
		        	trackItem.put("PlayTime", this._scenesList.get(idxTrack).musicItem.limit);
		        	trackItem.put("CurTime", 0);
		        	
		        	// Only uploaded music is counted in Resources; library music is left out.
		        	if(this._scenesList.get(idxTrack).type == MThemaItem.ITEM_TYPE_MUSIC)
		        		AddFileNameToResourceTable(this._scenesList.get(idxTrack).musicItem.music);
		        	
                    // get orders
		            int idxScene = 0;
                    ArrayList<String> orderLst = new ArrayList<String>();
                    // The scan stops at the end of the list or at the next music scene; the outer
                    // loop then reaches that scene and opens the next track.
                    for (; (idxTrack + idxScene + 1) < this._scenesList.size() && (this._scenesList.get(idxTrack + idxScene + 1).type!=MThemaItem.ITEM_TYPE_MUSIC && this._scenesList.get(idxTrack + idxScene + 1).type!=MThemaItem.ITEM_TYPE_MUSICLIBRARY); idxScene++) {
                        String itemStr = "";
                        JSONObject objScene ;
                        MThemaItem themaItem = this._scenesList.get(idxTrack + idxScene + 1);

                        switch (themaItem.type) {
                            case MThemaItem.ITEM_TYPE_TEXT://Text
                                itemStr = "Item_" + (idxTrack + idxScene);
                                objScene = new JSONObject();
                                objScene.put("Type", "text");
                                objScene.put("Text", themaItem.txtItem.text);
                                objScene.put("SubText", themaItem.txtItem.subtext);
                                // In org.json, putting a null value removes the key, so text
                                // scenes carry no FileName, Media or Size entries at all.
                                objScene.put("FileName", null);
                                objScene.put("Media", null);
                                objScene.put("Size", null);
                                sceneObj.put(itemStr, objScene);
                                break;
                            case MThemaItem.ITEM_TYPE_PHOTO://Photo
                                itemStr = "Item_" + (idxTrack + idxScene);
                                objScene = new JSONObject();
                                objScene.put("Type", "image");
                                objScene.put("Text", themaItem.photoItem.text);
                                objScene.put("SubText", "");
                                // src holds the server file name that GetWholeSceneData copied
                                // from f_filename, not the local path.
                                objScene.put("FileName", themaItem.photoItem.src);

                                objScene.put("Media", null);
                                JSONObject objPhotoSize = new JSONObject();
                                objPhotoSize.put("Width", themaItem.photoItem.width);
                                objPhotoSize.put("Height", themaItem.photoItem.height);
                                objScene.put("Size", objPhotoSize);
                                sceneObj.put(itemStr, objScene);
                                AddFileNameToResourceTable(themaItem.photoItem.src);
                                break;
                            case MThemaItem.ITEM_TYPE_VIDEO://Video
                                itemStr = "Item_" + (idxTrack + idxScene);
                                objScene = new JSONObject();
                                objScene.put("Type", "video");
                                objScene.put("Text", "");
                                objScene.put("SubText", "");
                                objScene.put("FileName", themaItem.videoItem.src);

								JSONObject objectMedia = new JSONObject();
								objectMedia.put("PlayAudio", themaItem.videoItem.play_audio);
								objectMedia.put("StartTime", themaItem.videoItem.start);
								objectMedia.put("Duration", themaItem.videoItem.duration);
								objScene.put("Media", objectMedia);

								JSONObject objVideoSize = new JSONObject();
								objVideoSize.put("Width", 0);
								objVideoSize.put("Height", 0);
								objScene.put("Size", objVideoSize);
								sceneObj.put(itemStr, objScene);

								AddFileNameToResourceTable(themaItem.videoItem.src);
                                break;
                        }
                        orderLst.add(itemStr);
                    }

                    // add order lst to track object
                    int count = orderLst.size();
                    JSONArray arrOrder = new JSONArray();
                    for(int i=0 ; i<count ; i++)
                    	arrOrder.put(orderLst.get(i));
                    trackItem.put("Order", arrOrder);

                    trackArray.put(trackItem);
                }
            }

            themaJson.put("Tracks", trackArray);
            themaJson.put("Scenes", sceneObj);
            themaJson.put("iIDX", "7");
    		
            JSONObject resourceObj = new JSONObject();
            // Each distinct file name appears once, with its use count.
            for (Map.Entry<String, Integer> mapEntry : _resourceList.entrySet()) {
                String key = mapEntry.getKey();
                Integer value = mapEntry.getValue();
                
                resourceObj.put(key, value.intValue());
            }            
            themaJson.put("Resources", resourceObj);
        } catch(Exception e)
        {}

		return themaJson;
    }

    /**
     * Marks the head project as rendering (state 3), both in the database and in _videoList with
     * percent 0, then dequeues it and asks for a redraw. The flag is cleared last, so the poll
     * loop cannot start the next video before the queue head has moved on.
     */
    private void ProcEndUploadOneVideo() {
        try {
        	String sql = "update t_project set f_state='3' where ROWID='" + this._uploadList.get(0).ROWID + "'";
            Commons.g_SqliteDb.execSQL(sql);
        } catch (Exception e) {}
		
		int videoCount = _videoList.size();

		if (this._uploadList.size()>0) {			
			for (int i=0; i<videoCount; i++) {
				if (this._uploadList.get(0).ROWID == this._videoList.get(i).ROWID) {
	                this._videoList.get(i).state = 3;
	                this._videoList.get(i).render_percent = 0;
					break;
				}
			}
			this._uploadList.remove(0);
		}
		
		Message msg = new Message();
		msg.what = 100;
		_handler.sendMessage(msg);
		
		this._isUploading = false;
    }
    
	// get scene data from scene tables
    private void GetWholeSceneData() {

    	// Rebuilt from t_scenes in rowid order, which MakeJsonForMakeVideo relies on to group
    	// scenes under tracks. f_filename is the name the server returned at upload, so photo,
    	// video and music items carry server names, while library music reads f_music from its own
    	// row. Scenes whose detail row is missing are left out, and any type not matched below is
    	// read as text.
    	this._scenesList.clear();

    	try {
    		String sql = "select rowid, * from t_scenes where f_pno='" + this._uploadList.get(0).ROWID + "' order by rowid ASC";
    		Cursor bufCursor = Commons.g_SqliteDb.rawQuery(sql, null);
    		if (bufCursor.moveToFirst()) {
	    		do {				
	    			try {
	        			int bufIndex;
	        			int rowid;
	        			int sceneType;
	        			String filename;
	    	    		Cursor bufCursor2;
	        			
						bufIndex = bufCursor.getColumnIndex("rowid");
		    			rowid = bufCursor.getInt(bufIndex);
	
	    				bufIndex = bufCursor.getColumnIndex("f_type");
	    				sceneType = bufCursor.getInt(bufIndex);
	    	    		
	    	    		bufIndex = bufCursor.getColumnIndex("f_filename");
	    	    		filename = bufCursor.getString(bufIndex);
	    	    		
	        			switch(sceneType) {
		    			case MThemaItem.ITEM_TYPE_PHOTO: // photo scene
		    	    		sql = "select * from t_photoscene where f_sno='" + rowid + "'";
		    	    		bufCursor2 = Commons.g_SqliteDb.rawQuery(sql, null);
		    	    		if (bufCursor2.moveToFirst()) {
				    			MThemaItem bufSceneItem = new MThemaItem();
				    			MPhotoItem photoItem = new MPhotoItem();

				    			photoItem.src = filename;
				    			photoItem.text = bufCursor2.getString(bufCursor2.getColumnIndex("f_text"));
				    			photoItem.width = bufCursor2.getInt(bufCursor2.getColumnIndex("f_width"));
				    			photoItem.height = bufCursor2.getInt(bufCursor2.getColumnIndex("f_height"));

				    			bufSceneItem.photoItem = photoItem;
				    			bufSceneItem.type = MThemaItem.ITEM_TYPE_PHOTO;
				    			
				    			this._scenesList.add(bufSceneItem);
		    	    		}
		    				break;
		    			case MThemaItem.ITEM_TYPE_VIDEO: // video scene
		    	    		sql = "select * from t_videoscene where f_sno='" + rowid + "'";
		    	    		bufCursor2 = Commons.g_SqliteDb.rawQuery(sql, null);
		    	    		if (bufCursor2.moveToFirst()) {
				    			Boolean boolValue;
				    			
			    				MThemaItem bufSceneItem = new MThemaItem();
	
				    			MVideoItem videoItem = new MVideoItem();
				    			videoItem.src = filename;
								
								videoItem.duration = bufCursor2.getInt(bufCursor2.getColumnIndex("f_duration"));
								videoItem.origin_duration = bufCursor2.getInt(bufCursor2.getColumnIndex("f_oriduration"));
								videoItem.start = bufCursor2.getInt(bufCursor2.getColumnIndex("f_start"));
								
								// The flags are stored as integers: 0 is false and any other value
								// is true.
								int intValue = bufCursor2.getInt(bufCursor2.getColumnIndex("f_playaudio"));
	                            if (intValue == 0) {
	                                boolValue = false;
	                            } else {
	                                boolValue = true;
	                            }
	    		    			videoItem.play_audio = boolValue;
	                            
	                            intValue = bufCursor2.getInt(bufCursor2.getColumnIndex("f_preparing"));
	                            if (intValue == 0) {
	                                boolValue = false;
	                            } else {
	                                boolValue = true;
	                            }
	    		    			videoItem.preparing = boolValue;
	    		    			
	    		    			bufSceneItem.videoItem = videoItem;
	    		    			bufSceneItem.type = MThemaItem.ITEM_TYPE_VIDEO;
	    		    			
	    		    			this._scenesList.add(bufSceneItem);
		    	    		}
		    				break;
		    			
		    			case MThemaItem.ITEM_TYPE_MUSIC: // music scene
		    	    		sql = "select * from t_musicscene where f_sno='" + rowid + "'";
		    	    		bufCursor2 = Commons.g_SqliteDb.rawQuery(sql, null);
		    	    		if (bufCursor2.moveToFirst()) {
		    	    			MThemaItem bufThemaItem = new MThemaItem();
		    	    			MMusicItem bufMusicItem = new MMusicItem();
		    	    			
		    	    			bufMusicItem.music = filename;
		    	    			bufMusicItem.type = bufCursor2.getString(bufCursor2.getColumnIndex("f_type"));
		    	    			bufMusicItem.limit = bufCursor2.getString(bufCursor2.getColumnIndex("f_limit"));
		    	    			bufMusicItem.descryption = bufCursor2.getString(bufCursor2.getColumnIndex("f_descryption"));
		    					
		    	    			bufThemaItem.musicItem = bufMusicItem;
		    	    			bufThemaItem.type = MThemaItem.ITEM_TYPE_MUSIC;
		    	    			
		    	    			this._scenesList.add(bufThemaItem);
		    	    		}
		    				break;

		    			case MThemaItem.ITEM_TYPE_MUSICLIBRARY: // theme music scene
		    	    		sql = "select * from t_musicscene where f_sno='" + rowid + "'";
		    	    		bufCursor2 = Commons.g_SqliteDb.rawQuery(sql, null);
		    	    		if (bufCursor2.moveToFirst()) {
			    	    		MThemaItem bufThemaItem = new MThemaItem();
			    	    		MMusicItem bufMusicItem = new MMusicItem();
			    	    		
			    	    		bufMusicItem.music = bufCursor2.getString(bufCursor2.getColumnIndex("f_music"));
			    	    		bufMusicItem.type = bufCursor2.getString(bufCursor2.getColumnIndex("f_type"));
			    	    		bufMusicItem.limit = bufCursor2.getString(bufCursor2.getColumnIndex("f_limit"));
			    	    		bufMusicItem.descryption = bufCursor2.getString(bufCursor2.getColumnIndex("f_descryption"));
			    				
			    	    		bufThemaItem.musicItem = bufMusicItem;
			    	    		bufThemaItem.type = MThemaItem.ITEM_TYPE_MUSICLIBRARY;
			    	    		
			    	    		this._scenesList.add(bufThemaItem);
		    	    		}
		    				break;

		    			default: // text scene
		    	    		sql = "select * from t_textscene where f_sno='" + rowid + "'";
		    	    		bufCursor2 = Commons.g_SqliteDb.rawQuery(sql, null);
		    	    		if (bufCursor2.moveToFirst()) {		    	    			
				    			MThemaItem bufSceneItem = new MThemaItem();
				    			MTextItem bufTextItem = new MTextItem();
				    			
				    			bufTextItem.text = bufCursor2.getString(bufCursor2.getColumnIndex("f_text"));
				    			bufTextItem.subtext = bufCursor2.getString(bufCursor2.getColumnIndex("f_subtext"));
		
				    			bufSceneItem.txtItem = bufTextItem;
				    			bufSceneItem.type = MThemaItem.ITEM_TYPE_TEXT;
		
				    			this._scenesList.add(bufSceneItem);
		    	    		}
	    				}
	        			// Every branch assigns bufCursor2, so it is closed whichever type was
	        			// read.
	        			if (bufCursor2!=null) {
		    	    		bufCursor2.close();
	        			}
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    			}
	    		} while(bufCursor.moveToNext());
    		}
    		if (bufCursor!=null) {
	    		bufCursor.close();
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

	private void connectSocket() {
		// Any earlier connection on this object is dropped before connecting again.
		mWampConnection.disconnect();
		mWampConnection.connect("ws://api.videoapp.example:8090",
				new Wamp.ConnectionHandler() {			  
			
			@Override
			public void onOpen() {
				// Subscribes once the socket opens, to the status topic of the signed-in user.
				// Events are decoded as MEvent and posted to the main looper, so parseEvent and
				// the list updates run on the main thread.
				mWampConnection.subscribe("user/" + Commons.g_user.user_id+ "/status", MEvent.class, new Wamp.EventHandler() {
				    @Override
				    public void onEvent(String topic, Object msg) {
				    	final Object fmsg = msg;
						Handler mHandler = new Handler(Looper.getMainLooper());
						mHandler.postDelayed(new Runnable() {
				            @Override
				            public void run() {
								parseEvent(fmsg);
				            }
				        }, 0);    
				    }
				});
			}
			  
			@Override
			public void onClose(int code, String reason) {
			}
		});
	}

	// handle a status event from the socket server
	private void parseEvent(Object msg) {
		// Only render events act: progress "finish" ends rendering, "start" is ignored, and any
		// other progress must be an integer percent. A null cmd or a non-numeric progress throws
		// and is only logged.
		MEvent event = (MEvent)msg;
    	Logger.d(TAG, "evt.key : " + event.key);
    	Logger.d(TAG, "evt.type : " + event.type);
    	Logger.d(TAG, "evt.cmd : " + event.cmd);
    	Logger.d(TAG, "evt.progress : " + event.progress);
    	Logger.d(TAG, "evt.content : " + event.content);
    	Logger.d(TAG, "evt.filename : " + event.filename);
	    
		try {
			String cmd = event.cmd;
			if (cmd.equals("process")) {
			} else if(cmd.equals("render")) {
				String progress = event.progress;
				if (progress.equals("finish")) {
					ProcEndMakePreviewVideo(event.id);
				} else if(progress.equals("start")) {
				} else {
					ProcUpdateVideoPercent(event.id, Integer.parseInt(progress));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Stores the percent for the project with that server id. It then updates the first _videoList
     * entry whose mubl_id ends with the id's digits and asks for a redraw.
     */
    private void ProcUpdateVideoPercent(int id, int progress) {
		try {
        	String sql = "update t_project set f_percent='" + progress + "' where f_muble_id='" + id + "'";
            Commons.g_SqliteDb.execSQL(sql);
		} catch (Exception e) {}

		int videoCount = _videoList.size();
		for (int i=0; i<videoCount; i++) {
			if (_videoList.get(i).mubl_id.endsWith(id + "")) {
                _videoList.get(i).render_percent = progress;
				break;
			}
		}
		
		Message msg = new Message();
		msg.what = 100;
		_handler.sendMessage(msg);
	}

	/**
	 * Rendering is done: state 0 is the same finished state ParseJSON sets. The entry also leaves
	 * _videoList, so the in-progress list stops showing it.
	 */
	private void ProcEndMakePreviewVideo(int id) {
		try {
        	String sql = "update t_project set f_state='0' where f_muble_id='" + id + "'";
            Commons.g_SqliteDb.execSQL(sql);
		} catch (Exception e) {}

		int videoCount = _videoList.size();
		for (int i=0; i<videoCount; i++) {
			if (_videoList.get(i).mubl_id.endsWith(id + "")) {
                _videoList.remove(i);
				break;
			}
		}
		
		Message msg = new Message();
		msg.what = 100;
		_handler.sendMessage(msg);
	   }

	@Override
	public boolean handleMessage(Message msg) {
        // Message 100 is sent from the upload thread and from the socket handlers. It redraws the
        // create-video list on the UI thread when that fragment is registered in Commons. The
        // method returns false whatever the message.
        switch (msg.what) {
        case 100:
        	if(Commons.g_editingCreateVideoFragment != null) {
    			this.runOnUiThread(new Runnable() {
    			    @Override
    			    public void run() {
						Commons.g_editingCreateVideoFragment.UpdateLayout();
    			    }
    			});
        	}
        default:
            break;
        }
        return false;
	}
}
