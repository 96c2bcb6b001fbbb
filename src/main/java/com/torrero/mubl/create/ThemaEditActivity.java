/*
 * Edits one theme-based video project held as an ordered list of MThemaItem rows, in which music
 * tracks are followed by the text, photo and video scenes that play over them. The list starts
 * either from the theme's own track or from scene rows read back from SQLite. It then changes
 * through popup menus, child activities whose results return in onActivityResult (some through
 * Commons.g_transObj), drag-and-drop and delete dialogs. After each change UpdateLayout recounts
 * scenes, estimates each track's play time from timing tables parsed out of the theme's JSON, and
 * refreshes the list. Saving rewrites the project's database rows; making a video saves first,
 * then posts to the server and records the returned ids, while _choosedPos and _curMusicPosition
 * carry the clicked row across child screens.
 */
package com.torrero.mubl.create;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.common.Dlgs;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.constants.PopCommonAlertActivity;
import com.torrero.mubl.logger.Logger;
import com.torrero.mubl.models.MEvent;
import com.torrero.mubl.models.MMusicItem;
import com.torrero.mubl.models.MPhotoItem;
import com.torrero.mubl.models.MTextItem;
import com.torrero.mubl.models.MThema;
import com.torrero.mubl.models.MThemaData;
import com.torrero.mubl.models.MThemaItem;
import com.torrero.mubl.models.MVideoItem;
import com.torrero.mubl.upload.AlbumActivity;
import com.torrero.mubl.upload.MusicFromLibraryActivity;
import com.torrero.mubl.upload.VideoActivity;
import com.torrero.mubl.utils.Utils;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SdCardPath lint is suppressed because thumbnail generation rewrites paths to the literal
 * /sdcard/ prefix.
 */
@SuppressLint("SdCardPath")
public class ThemaEditActivity extends StandardActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	private static final String TAG = ThemaEditActivity.class.getSimpleName();

	/**
	 * Intent extra keys under which onItemClick passes the theme's length values for title,
	 * description and caption to the edit screens.
	 */
	public final static String EXTRA_LENGTH_TITLE = "title_length";	
	public final static String EXTRA_LENGTH_DESC = "desc_length";	
	
	/**
	 * Request codes for child activities that add content; onActivityResult dispatches on them,
	 * and REQUEST_CODE_LIBRARY_MUSIC replaces the music of an existing track rather than adding
	 * one.
	 */
	private final int REQUEST_CODE_ALBUM = 100;
	private final int REQUEST_CODE_VIDEO = 101;
	private final int REQUEST_CODE_PHONE_MUSIC = 102;
	private static final int REQUEST_CODE_LIBRARY_MUSIC = 103;
	
	/**
	 * Request codes for the editors of an existing scene; their results are written to the row at
	 * _choosedPos.
	 */
	private final int REQUEST_EDIT_TEXT = 200;
	private final int REQUEST_EDIT_PHOTO = 201;
	private final int REQUEST_EDIT_VIDEO = 202;
	
	
	/**
	 * Message codes counted in handleMessage against an expected total; they are not passed to
	 * startActivityForResult in this class.
	 */
	private final int REQUEST_UPLOAD_ALBUM = 300;
	private final int REQUEST_UPLOAD_VIDEO = 301;
	private final int REQUEST_UPLOAD_PHONE_MUSIC = 302;
	
	
	/**
	 * Most recently created instance, set in onCreate and returned by getActivity.
	 */
	private static ThemaEditActivity mActivity;	
	/**
	 * Totals recomputed by UpdateSceneCount on every UpdateLayout; _trackCount sizes the tracks
	 * array in CalculateTrackTime, so it must match the list before that runs.
	 */
	private int _sceneCount = 0;
	private int _videoSceneCount = 0;
	private int _trackCount = 0;
	/**
	 * Timing tables filled by ParseThemaData; CalculateTrackTime reads them as soon as the list
	 * holds a music track.
	 */
	private MThemaData _themaData = new MThemaData();
	/**
	 * True until the first successful save; it chooses between inserting a new t_project row and
	 * rewriting the scene rows of _projectRowId.
	 */
	private boolean _isNewProject = true;
	/**
	 * Row id of this project in t_project, -1 until read from the intent or set by
	 * CreateProjectToDb; every t_scenes row stores it as f_pno.
	 */
	private int _projectRowId = -1;
	/**
	 * Theme being edited, taken from Commons.g_transObj; the activity finishes when it is null.
	 */
	private MThema _thema = null;
	private TextView ui_txvThemaName = null;
	private TextView ui_txvSceneCount = null;
	private TextView ui_txvThemaTime = null;
	private DragSortListView ui_lsvThema = null;
	private ThemaEditListAdapter _themaEditAdapter = null;
	/**
	 * Music copied into each track that AddMusicItem appends: the theme's own track for a new
	 * project, or the first library track read back for a saved one. A saved project without a
	 * library track leaves it null.
	 */
	private MMusicItem _recentMusicItem = null;

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			// Keeps the first row in place: drags that start at index 0 are ignored and a drop
			// onto index 0 lands at 1. Example: dragging row 4 to 0 removes it and reinserts it at
			// 1, shifting rows 1 to 3 down by one.
			if (from == 0)
				return;
			if(to == 0) to = 1;
			MThemaItem item = _themaEditAdapter.getItem(from);

			_themaEditAdapter.remove(item);
			_themaEditAdapter.insert(item, to);
			UpdateLayout();
		}
	};
	
	
	private DragSortListView.DragListener onDrag = new DragSortListView.DragListener()
	{
		@Override
		public void drag(int from, int to)
		{
		}
	};
	
	
	private Handler mHandler;
	/**
	 * Blink worker started by UpdateSceneCount when the totals pass a threshold; it loops while
	 * _isBlinkStarted is true.
	 */
	private TextBlinkThread _textBlinkAni = null;
	/**
	 * Volatile because TextBlinkThread polls it from its own thread; setting it false ends that
	 * loop after at most one 50 ms sleep.
	 */
	volatile boolean _isBlinkStarted = false;
	/**
	 * Set once the user has opened the warning for that level, so UpdateSceneCount does not
	 * restart the blink for the same level.
	 */
	boolean _isPopShowedForWriter = false;
	boolean _isPopShowedForPD = false;
	/**
	 * Shadow radius of the blinking count and the direction it moves; handleMessage steps it by 5
	 * between 10 and 25.
	 */
	private int _round = 10;
	private boolean _plus = true;
	/**
	 * Total estimated play time in seconds from the last UpdateSceneTime.
	 */
	public double _wholePlayTime = 0;

	//Pop Layout
	private LinearLayout ui_llyPop = null;
	/**
	 * The add menu and the music menu share one dimming overlay; _isPopShowed and
	 * _isMusicPopShowed decide which one HidePopup and onBackPressed close.
	 */
	private LinearLayout ui_llyMusicPop = null;
	private ImageView ui_imvAlpha = null;
	private boolean _isPopShowed = false;
	private boolean _isMusicPopShowed = false;
	
	/**
	 * Blink thresholds: more than 15 scenes or more than 1 video scene reaches the first level,
	 * more than 29 scenes or more than 4 video scenes the second.
	 */
	private static final int SCENE_COUNT_WRITER = 15;
	private static final int SCENE_COUNT_PD = 29;
	private static final int VIDEO_SCENE_COUNT_WRITER= 1;
	private static final int VIDEO_SCENE_COUNT_PD= 4;
	/**
	 * Hard limits checked before adding a scene and before making the video.
	 */
	private static final int MAX_SCENE_COUNT = 60;
	private static final int MAX_VIDEO_SCENE_COUNT = 10;

	/**
	 * Row last clicked or long-pressed; delete dialogs and edit results in onActivityResult act on
	 * it, so it has to stay the same while a child screen is open.
	 */
	private int _choosedPos = 0;
	
	/**
	 * The project's rows in play order, handed to the list adapter in LoadLayout; index order is
	 * also the order rows are saved and reloaded.
	 */
	private ArrayList<MThemaItem> _themaItemList = new ArrayList<MThemaItem>();
  
	/**
	 * Row of the music track last tapped or long-pressed; index 0 marks the track that cannot be
	 * deleted.
	 */
	private int _curMusicPosition = 0;
	/**
	 * Counters for the upload messages in handleMessage, compared with msg.arg1.
	 */
	private int _uploadAlbumCnt = 0;
	private int _uploadVideoCnt = 0;
	
	/**
	 * Add buttons: the centre one shows while the list holds exactly one row, the bottom one
	 * otherwise.
	 */
	private ImageView mIvAddCenter;
	private ImageView mIvAddBottom;
	
	private TextView mMakeViewTxtV;
	/**
	 * Whether any row had type 0, 1 or 2 when ShowPopup last ran; the make-video entry refuses to
	 * run without one.
	 */
	private boolean mHasScene;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		
		mHandler = new Handler();
		
		setContentView(R.layout.thema_edit_activity);
		
		// InitActivity reads the project flag, the theme and the row id; on a missing theme it
		// calls finish, and the check below keeps the views from being built around a null theme.
		InitActivity();
		if(_thema == null)
			return; // finishing: there is no theme to edit
		// LoadLayout calls UpdateLayout while the list is still empty, so no timing table is read
		// before ParseThemaData fills them.
		LoadLayout();
	    
		// A saved project reloads its rows from SQLite and then fetches the theme's timing data
		// from the server; the progress dialog shown here is closed when that request ends.
		if(!_isNewProject && _projectRowId != -1)
		{
			ShowProgress("필요한 정보들을 불러오고 있습니다...");
			try
			{
				GetProjectInfo();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// A new project starts with one library track for the theme's music, limited to the
			// theme's music limit and described as "title - artist".
			MThemaItem bufThemaItem = new MThemaItem();
			MMusicItem bufMusicItem = new MMusicItem();
			bufMusicItem.music = _thema.theme_id;
			bufMusicItem.type = "library";
			
			bufMusicItem.limit = _thema.music_limit;
			
			bufMusicItem.descryption =_thema.music_title + " - " + _thema.music_artist;
			
			bufThemaItem.musicItem = bufMusicItem;
			bufThemaItem.type = MThemaItem.ITEM_TYPE_MUSICLIBRARY;
			
			_themaItemList.add(bufThemaItem);
			// A separate copy, so later edits to the first track do not change what AddMusicItem
			// copies.
			_recentMusicItem = new MMusicItem();
			_recentMusicItem.music = bufMusicItem.music;
			_recentMusicItem.type = bufMusicItem.type;
			_recentMusicItem.limit = bufMusicItem.limit;
			_recentMusicItem.descryption = bufMusicItem.descryption;
			
			// The timing tables come from the theme object here, so no request is needed before
			// the first real UpdateLayout.
			ParseThemaData(_thema.time_info, _thema.theme_data);
			UpdateLayout();
		}
		
		// Same add-button choice as UpdateLayout; the saved-project path reaches this before the
		// server reply triggers UpdateLayout.
		try {
			if(_themaItemList.size()  == 1 ) {
				mIvAddCenter.setVisibility(View.VISIBLE);
				mIvAddBottom.setVisibility(View.GONE);
			} else {
				mIvAddCenter.setVisibility(View.GONE);
				mIvAddBottom.setVisibility(View.VISIBLE);
			}
		}catch (Exception e) {
			
		}

	}
	
	@Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	_isBlinkStarted = false; // ends the blink thread
    	
    	// Removes each direct entry of Commons.g_appPath, where generated video thumbnails are
    	// written; File.delete leaves non-empty subdirectories and reports false instead of
    	// throwing.
    	File fileOrDirectory = new File(Commons.g_appPath);
    	
    	if(fileOrDirectory.isDirectory())
        {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++)
            {
            	new File(fileOrDirectory, children[i]).delete();
            }
        }
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Stores _handler in Commons each time the activity returns to the front, replacing
		// whatever another screen stored there.
		Commons.g_handler = _handler;
	}
	
	/*************************************** ConfigurationChange Events ************************************************/
		
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only the views are rebuilt; the item list and its contents stay as they were.
		setContentView(R.layout.thema_edit_activity);
		LoadLayout(); // the new views get the list, its adapter and the listeners again
	    super.onConfigurationChanged(newConfig);
	}

	private void InitActivity() 
	{		
		Intent intent = getIntent();
		try {
			// Defaults to a new project when the extra is absent.
			_isNewProject = intent.getBooleanExtra("project_type", true);
		} catch (Exception e) {
			
		}
		
		try {
			// The theme arrives through the shared Commons.g_transObj; a ClassCastException from
			// another object type is caught and leaves _thema null.
			_thema = (MThema) Commons.g_transObj;
		} catch  (Exception e) {
			e.printStackTrace();
		}
		
		if(_thema == null)
		{
			// finish only schedules the close, so onCreate checks _thema itself and returns.
			finish();
		}
		
		if(!_isNewProject) 
		{
			try {
				// Only a saved project reads its row id; a missing extra gives -1, which makes
				// onCreate seed the list like a new project.
				_projectRowId = intent.getIntExtra("proj_number", -1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void LoadLayout()
	{
		ui_lsvThema = (DragSortListView) findViewById(R.id.lsv_themaedit_items);
		// A fresh adapter over the same _themaItemList, so a rebuild after a configuration change
		// keeps every row.
		_themaEditAdapter = new ThemaEditListAdapter(ui_lsvThema, this, R.layout.row_themaedit_text_item, _themaItemList);
		
		ui_lsvThema.setAdapter(_themaEditAdapter);
		ui_lsvThema.setSelector(new ColorDrawable(0));
		ui_lsvThema.setCacheColorHint(0);
		ui_lsvThema.setDivider(null);
        // Normal transcript mode scrolls to the bottom when rows are added while the end of the
        // list is visible.
        ui_lsvThema.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		ui_lsvThema.setOnItemClickListener(this);
		ui_lsvThema.setOnItemLongClickListener(this);
		ui_lsvThema.setDropListener(onDrop);
		ui_lsvThema.setDragListener(onDrag);
		
		ui_txvThemaName = (TextView) findViewById(R.id.txv_themaedit_name);

		ui_txvSceneCount = (TextView) findViewById(R.id.txv_themaedit_scenecount);
		ui_txvSceneCount.setOnClickListener(this);
		
		ui_txvThemaTime = (TextView) findViewById(R.id.txv_themaedit_thematime);
		
		mIvAddCenter = (ImageView)findViewById(R.id.iv_add_center);
		mIvAddBottom = (ImageView)findViewById(R.id.iv_add_bottom);
		
		LoadPopLayout();
		
		UpdateLayout();
	}
	
	/**
	 * Refreshes everything derived from the list and is called after every change;
	 * UpdateSceneCount has to run before UpdateSceneTime because it sets the _trackCount that
	 * sizes CalculateTrackTime's array.
	 */
	public void UpdateLayout()
	{
		ui_txvThemaName.setText(_thema.theme_name);
		try {
			if(_themaItemList.size()  == 1 ) {
				mIvAddCenter.setVisibility(View.VISIBLE);
				mIvAddBottom.setVisibility(View.GONE);
			} else {
				mIvAddCenter.setVisibility(View.GONE);
				mIvAddBottom.setVisibility(View.VISIBLE);
			}
		}catch (Exception e) {
			
		}
		
		UpdateSceneCount();
		UpdateSceneTime();
		_themaEditAdapter.notifyDataSetChanged();
		// Scrolls to the last row; an empty list passes -1 here.
		ui_lsvThema.setSelection(_themaItemList.size()-1);
	}

	/**
	 * Walks the list once to count scenes, video scenes and tracks, updates the count label, then
	 * starts or stops the blink based on the thresholds.
	 */
	public void UpdateSceneCount() 
	{
		_sceneCount = 0;
		_videoSceneCount = 0;
		_trackCount = 0;
		int vidCnt;
		
		int count = _themaItemList.size();
		for(int i =0; i < count ; i++)
		{
			MThemaItem bufItem = _themaItemList.get(i);
			switch (bufItem.type) 
			{			
				case MThemaItem.ITEM_TYPE_TEXT:
					_sceneCount++;
					break;
				case MThemaItem.ITEM_TYPE_PHOTO:
					_sceneCount++;
					break;
				case MThemaItem.ITEM_TYPE_VIDEO:
					// every started 30 seconds of video counts as one scene
					if( bufItem.videoItem.duration % 30.0f == 0 )
					{
						// Example: 45 s gives 45 % 30 = 15, so (int) 1.5 + 1 = 2 scenes; exactly
						// 60 s gives 2; 0 s gives 0.
						vidCnt = (int) (bufItem.videoItem.duration/30.0f);
					}
					else
					{
						vidCnt = (int) (bufItem.videoItem.duration/30.0f) + 1;
					}
					
					_sceneCount = _sceneCount + vidCnt;
					_videoSceneCount = _videoSceneCount + vidCnt;
					
					break;
				// Every other type, which includes both music types, counts as a track.
				default:
					_trackCount++;
			}
		}
		
		// No scene shows an empty label; otherwise the count is padded with spaces.
		if(_sceneCount == 0)
			ui_txvSceneCount.setText("");
		else ui_txvSceneCount.setText("   " + _sceneCount + "씬   ");
		
		// The blink starts only when none is running and the warning for the level reached has not
		// been opened. Example: 20 scenes and no video pass 15 but not 29, so the first-level flag
		// is checked.
		if(_sceneCount > SCENE_COUNT_WRITER ||
				_videoSceneCount > VIDEO_SCENE_COUNT_WRITER )
		{
			if(_sceneCount > SCENE_COUNT_PD || _videoSceneCount > VIDEO_SCENE_COUNT_PD)
			{
				if(_isPopShowedForPD == false && !_isBlinkStarted )
				{
					_isBlinkStarted = true;
					_textBlinkAni = new TextBlinkThread();
					_textBlinkAni.start();
				}
			}
			else
			{
				if(_isPopShowedForWriter == false && _isBlinkStarted == false)
				{
					_isBlinkStarted = true;
					_textBlinkAni = new TextBlinkThread();
					_textBlinkAni.start();
				}
			}
		}
		else
		{
			// Back under both first-level thresholds: stop the blink and remove the shadow with a
			// zero radius.
			if(_isBlinkStarted)
			{
				_isBlinkStarted = false;
				ui_txvSceneCount.setShadowLayer(0, 0, 0, 0xFFFFFFFF);
			}
		}
	}
	

	/**
	 * Counts video rows, one each whatever their length, plus the one about to be added; true
	 * means adding it would pass 10. Example: 10 videos in the list give 11 and block the add.
	 */
	private boolean CheckVideoCountLimit()
	{
		int videoSceneCount1 = 0;
		
		int count = _themaItemList.size();
		for(int i =0; i < count ; i++)
		{
			MThemaItem bufItem = _themaItemList.get(i);
			switch (bufItem.type) 
			{			
				case MThemaItem.ITEM_TYPE_VIDEO:
					videoSceneCount1++;
					break;
				default:
			}
		}
	
		videoSceneCount1++;
		if(videoSceneCount1 > MAX_VIDEO_SCENE_COUNT)
			return true;
		
		return false;
	}
	
	/**
	 * Same count without the pending item, used before making the video: 10 videos pass, 11 fail.
	 */
	private boolean CheckVideoCountOverLimit()
	{
		int videoSceneCount1 = 0;
		
		int count = _themaItemList.size();
		for(int i =0; i < count ; i++)
		{
			MThemaItem bufItem = _themaItemList.get(i);
			switch (bufItem.type) 
			{			
				case MThemaItem.ITEM_TYPE_VIDEO:
					videoSceneCount1++;
					break;
				default:
			}
		}
	
		if(videoSceneCount1 > MAX_VIDEO_SCENE_COUNT)
			return true;
		
		return false;
	}
	/**
	 * Counts text, photo and video rows once each, unlike UpdateSceneCount which counts a video
	 * per started 30 s, then adds one for the pending scene; 60 existing scenes make 61 and block
	 * the add.
	 */
	private boolean CheckSceneCountLimit()
	{
		int sceneCount1 = 0;
		
		int count = _themaItemList.size();
		for(int i =0; i < count ; i++)
		{
			MThemaItem bufItem = _themaItemList.get(i);
			switch (bufItem.type) 
			{			
				case MThemaItem.ITEM_TYPE_TEXT:
					sceneCount1++;
					break;
				case MThemaItem.ITEM_TYPE_PHOTO:
					sceneCount1++;
					break;
				case MThemaItem.ITEM_TYPE_VIDEO:	
					sceneCount1++;
					break;
				default:
			}
		}
		
		sceneCount1++;
			
		if(sceneCount1 > MAX_SCENE_COUNT)
			return true;
		
		return false;
	}
	
	/**
	 * Variant without the pending scene, checked before MakeVideo, so exactly 60 scenes are
	 * allowed.
	 */
	private boolean CheckSceneCountOverLimit()
	{
		int sceneCount1 = 0;
		
		int count = _themaItemList.size();
		for(int i =0; i < count ; i++)
		{
			MThemaItem bufItem = _themaItemList.get(i);
			switch (bufItem.type) 
			{			
				case MThemaItem.ITEM_TYPE_TEXT:
					sceneCount1++;
					break;
				case MThemaItem.ITEM_TYPE_PHOTO:
					sceneCount1++;
					break;
				case MThemaItem.ITEM_TYPE_VIDEO:	
					sceneCount1++;
					break;
				default:
			}
		}
		
		if(sceneCount1 > MAX_SCENE_COUNT)
			return true;
		
		return false;
	}
	
	/**
	 * Opens the shared alert activity with both limits built into the message.
	 */
	private void ShowSceneLimitAlertPop()
	{
		Intent showLimitScene  = new Intent(this, PopCommonAlertActivity.class);
		showLimitScene.putExtra("title", "알림");
		showLimitScene.putExtra("content", "" + MAX_SCENE_COUNT + "씬 이하(동영상 "+ MAX_VIDEO_SCENE_COUNT +"개 이하)로 만들어주세요");
		startActivity(showLimitScene);
	}
	
	private void UpdateSceneTime() 
	{
		_wholePlayTime = CalculateTrackTime();
		

		// Rounds to whole seconds, then splits into minutes and seconds: 125.6 s becomes 126 and
		// shows 02:06. Minutes are not wrapped, so 3600 s shows 60:00.
		long intTime = Math.round(_wholePlayTime);
		long min= intTime/ 60;
		long sec= intTime% 60;
		
		String strTime = String.format("%02d", min) + ":" + String.format("%02d", sec);
    	ui_txvThemaTime.setText(strTime);
	}

	/**
	 * Finds both menus and hides them, then routes every menu entry and the overlay to onClick; it
	 * looks views up by id, so it must run after setContentView.
	 */
	private void LoadPopLayout()
	{
		ui_llyPop = (LinearLayout) findViewById(R.id.lly_themaedit_pop);
		ui_llyPop.setVisibility(View.GONE);
		
		ui_llyMusicPop = (LinearLayout) findViewById(R.id.lly_themaedit_musicpop);
		ui_llyMusicPop.setVisibility(View.GONE);
		

		
		
		ui_imvAlpha = (ImageView) findViewById(R.id.imv_themaedit_alpha);
		ui_imvAlpha.setOnClickListener(this);
		ui_imvAlpha.setVisibility(View.GONE);
		
		LinearLayout addPhotoLayout = (LinearLayout) findViewById(R.id.lly_themaedit_add_photo);
		addPhotoLayout.setOnClickListener(this);

		LinearLayout addVideoLayout = (LinearLayout) findViewById(R.id.lly_themaedit_add_video);
		addVideoLayout.setOnClickListener(this);
		
		LinearLayout addTextLayout = (LinearLayout) findViewById(R.id.lly_themaedit_add_text);
		addTextLayout.setOnClickListener(this);
		
		LinearLayout addMusicLayout = (LinearLayout) findViewById(R.id.lly_themaedit_add_music);
		addMusicLayout.setOnClickListener(this);
		
		
		LinearLayout addCancelLayout = (LinearLayout) findViewById(R.id.lly_themaedit_add_cancel);
		addCancelLayout.setOnClickListener(this);
		
		LinearLayout addMyEndLayout = (LinearLayout) findViewById(R.id.lly_themaedit_add_myend);
		addMyEndLayout.setOnClickListener(this);
		
		
		LinearLayout saveVideoLayout = (LinearLayout) findViewById(R.id.lly_themaedit_save_video);
		saveVideoLayout.setOnClickListener(this);

		LinearLayout makeVideoLayout = (LinearLayout) findViewById(R.id.lly_themaedit_make_video);
		makeVideoLayout.setOnClickListener(this);
		// Label whose colour ShowPopup switches to show whether making a video is possible.
		mMakeViewTxtV = (TextView)findViewById(R.id.txtv_make_video);
		LinearLayout musicPhoneLayout = (LinearLayout) findViewById(R.id.lly_themaedit_music_phone);
		musicPhoneLayout.setOnClickListener(this);
		
		LinearLayout musicLibraryLayout = (LinearLayout) findViewById(R.id.lly_themaedit_music_library);
		musicLibraryLayout.setOnClickListener(this);
		
		LinearLayout musicDelLayout = (LinearLayout) findViewById(R.id.lly_themaedit_music_del);
		musicDelLayout.setOnClickListener(this);
		
		LinearLayout musicCancelLayout = (LinearLayout) findViewById(R.id.lly_themaedit_music_cancel);
		musicCancelLayout.setOnClickListener(this);
	}
	
	
	/**
	 * Before showing the add menu, scans for the first row of type 0, 1 or 2 to colour the
	 * make-video label and set mHasScene; a list with none keeps the disabled colour.
	 */
	private void ShowPopup()
	{
		mHasScene  = false;
		int sceneType = -1;
		int size = _themaItemList.size();
		mMakeViewTxtV.setTextColor(getResources().getColor(R.color.white_disabled_text));
		for(int i = 0; i< size;i++) {
			sceneType = _themaItemList.get(i).type;
			if(sceneType  == 1 || sceneType == 0 || sceneType == 2) {
				mMakeViewTxtV.setTextColor(Color.WHITE);
				mHasScene = true;
				break;
			} 
		}
		
		_isPopShowed = true;
		Animation animShow = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		ui_llyPop.setVisibility(View.VISIBLE);
		ui_llyPop.startAnimation(animShow);
		ui_imvAlpha.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Closes whichever menu is open, checking the add menu first, and always hides the overlay.
	 */
	private void HidePopup()
	{
		if(_isPopShowed)
		{
			_isPopShowed = false;
			Animation animHide = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
			ui_llyPop.startAnimation(animHide);
			ui_llyPop.setVisibility(View.GONE);
		}
		else if(_isMusicPopShowed)
		{
			_isMusicPopShowed = false;
			Animation animHide = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
			ui_llyMusicPop.startAnimation(animHide);
			ui_llyMusicPop.setVisibility(View.GONE);
		}
		ui_imvAlpha.setVisibility(View.GONE);
	}
	
	/**
	 * Fills _themaData from two JSON strings: timeInfo supplies the portrait and landscape group
	 * tables, themaData the TimeInfo, Counts and Rules maps. Gson turns every JSON number in these
	 * Object maps into a Double, which is why CalculateTrackTime casts values to Double. Each
	 * string has its own try block, so a bad timeInfo still lets themaData parse, while a missing
	 * key stops the rest of its block.
	 */
	private void ParseThemaData(String timeInfo, String themaData)
	{
		try
		{
			JSONObject bufObj = new JSONObject(timeInfo);
			
			JSONObject bufObj2 = bufObj.getJSONObject("CalculatedPort");
			_themaData.CalculatedPort = new Gson().fromJson(bufObj2.toString(), new TypeToken<HashMap<String, Object>>(){}.getType());
			
			bufObj2 = bufObj.getJSONObject("CalculatedLand");
			_themaData.CalculatedLand = new Gson().fromJson(bufObj2.toString(), new TypeToken<HashMap<String, Object>>(){}.getType());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			JSONObject bufObj = new JSONObject(themaData);
			
			JSONObject bufObj2 = bufObj.getJSONObject("TimeInfo");
			_themaData.TimeInfo = new Gson().fromJson(bufObj2.toString(), new TypeToken<HashMap<String, Object>>(){}.getType());
			
			bufObj2 = bufObj.getJSONObject("Counts");
			_themaData.Counts = new Gson().fromJson(bufObj2.toString(), new TypeToken<HashMap<String, Object>>(){}.getType());
			
			bufObj2 = bufObj.getJSONObject("Rules");
			_themaData.Rules = new Gson().fromJson(bufObj2.toString(), new TypeToken<HashMap<String, Object>>(){}.getType());	
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Estimates how long each music track plays from the scenes that follow it, stores that on the
	 * track, and returns the sum in seconds.
	 */
	private double CalculateTrackTime() 
	{
		double floatTime = 0;
		
		double musicTime = 0;
		
		String imageType ="";
		String prevType = "_LANDSCAPE";
		String blockName = "";

		int count = 0;		
		int width = 0;
		int height = 0;

		// tracks holds the list index of each music row in order; its size comes from _trackCount,
		// so UpdateSceneCount must have run on the same list.
		int tracks[] = new int[_trackCount];
	    
		int index = 0;
	    for(int i = 0; i <_themaItemList.size();i++)
	    {
	    	MThemaItem bufItem = _themaItemList.get(i);
	    	if(bufItem.type == MThemaItem.ITEM_TYPE_MUSIC || bufItem.type == MThemaItem.ITEM_TYPE_MUSICLIBRARY)
	    	{
	    		tracks[index] = i;
	    		index++;
	    	}
	    }

		// Each track owns the scenes after it up to the next track or the list end; the first
		// track also gets BLOCK_INTRO and the last BLOCK_OUTRO, so a single track gets both.
		for(int i=0; i<tracks.length;i++)
		{
			musicTime = 0;
			if(i == 0)
			{
				if(_themaData.TimeInfo.get("BLOCK_INTRO") != null)
				{
					Double ftValue  = (Double) _themaData.TimeInfo.get("BLOCK_INTRO");
					musicTime = musicTime +  ftValue.floatValue();
				}
			}
			
			if(i == tracks.length -1)
			{
				if(_themaData.TimeInfo.get("BLOCK_OUTRO") != null)
				{
					Double ftValue  = (Double) _themaData.TimeInfo.get("BLOCK_OUTRO");
					musicTime = musicTime +  ftValue.floatValue();
				}
			}
			
			// A track at the list end, or one followed directly by another track, owns no scenes
			// and keeps only its intro or outro time.
			if(tracks[i] == _themaItemList.size() - 1)
			{
				floatTime = floatTime + musicTime;
				
				MThemaItem bufThemaItem = _themaItemList.get(tracks[i]);
				bufThemaItem.musicItem.time = musicTime;
				
				continue;
			}
			
			int loopEnd = 0;
			if(i != tracks.length -1)
			{
				if(tracks[i] + 1 == tracks[i + 1])
				{
					floatTime = floatTime + musicTime;
					
					MThemaItem bufThemaItem = _themaItemList.get(tracks[i]);
					bufThemaItem.musicItem.time = musicTime;
					
					continue;
				}
				loopEnd = tracks[i + 1];
			}
			else loopEnd = _themaItemList.size();	
			
			// Group state restarts for each track: count is the current run of uncaptioned photos
			// of prevType's orientation.
			imageType = "";
			prevType = "_LANDSCAPE";
			count = 0;
			boolean bFlag;
			for(int j=tracks[i] + 1; j < loopEnd; j++)
			{		
				MThemaItem scene = _themaItemList.get(j);
				if (scene.type == MThemaItem.ITEM_TYPE_PHOTO)
				{
					width = scene.photoItem.width;
					height = scene.photoItem.height;				
					// Square images count as landscape; videos are always treated as landscape.
					if(width >= height) 
					{
						imageType = "_LANDSCAPE";
					}
					else
					{
						imageType = "_PORTRAIT";
					}
				}
				else if (scene.type == MThemaItem.ITEM_TYPE_VIDEO)
				{
					imageType = "_LANDSCAPE";
				}
				
				// bFlag is false only for a photo with no caption; such photos join a run instead
				// of taking a block time of their own.
				bFlag = true;
				
				if (scene.type == MThemaItem.ITEM_TYPE_PHOTO) 
				{					
					if(scene.photoItem.text == null || scene.photoItem.text.equals(""))
						bFlag = false;
				}
				
				if(bFlag == false)
				{
					// photos without caption are grouped by orientation, at most 10 per group
					if(!prevType.equals(imageType))
					{
						// An orientation change closes the previous run by adding the table entry
						// for its length, keyed by the count as text; with count 0 this reads key
						// "0", so both tables need it. Example: landscape, landscape, then
						// portrait adds CalculatedLand["2"] and starts a portrait run of 1.
						if(prevType.equals("_PORTRAIT"))
						{
							Double ftValue  = (Double) _themaData.CalculatedPort.get(count + "");
							musicTime = musicTime + ftValue.floatValue();
						}
						else
						{
							Double ftValue  = (Double) _themaData.CalculatedLand.get(count + "");
							musicTime = musicTime + ftValue.floatValue();
						}
						count = 0;
					}
					
					count++;
					  
					// A run is closed at 10, so 23 landscape photos in a row add
					// CalculatedLand["10"] twice and leave a run of 3.
					if(count == 10)
					{
						if(prevType.equals("_PORTRAIT"))
						{
							Double ftValue  = (Double) _themaData.CalculatedPort.get(count + "");
							musicTime = musicTime + ftValue.floatValue();
						}
						else
						{
							Double ftValue  = (Double) _themaData.CalculatedLand.get(count + "");
							musicTime = musicTime + ftValue.floatValue();
						}
						count = 0;
					}
					
					prevType = imageType;
				}
				else
				{
					// Any other scene takes its own block time and then closes the pending run,
					// even an empty one, which adds the key "0" entry.
					switch (scene.type)
					{
						case MThemaItem.ITEM_TYPE_TEXT:
						    String text  = scene.txtItem.text; // title
						    String subText = scene.txtItem.subtext; // content
						    boolean issetText = true;
						    
						    if(text == null) issetText = false;
						    else if(text.length() == 0) issetText = false;
						    
						    boolean issetSubText = true;
						    
						    if(subText == null) issetSubText = false;
						    else if(subText.length() == 0) issetSubText = false;
					    
						    // Title only uses BLOCK_TEXT_TITLE and story only BLOCK_TEXT_STORY
						    // when those keys exist; both, neither, or a missing specific key
						    // falls back to BLOCK_TEXT.
						    if(issetText == true && issetSubText == false && _themaData.TimeInfo.get("BLOCK_TEXT_TITLE") != null) // title only
						    {
								Double ftValue  = (Double) _themaData.TimeInfo.get("BLOCK_TEXT_TITLE");
								musicTime = musicTime +  ftValue.floatValue();
						    }
						    else if(issetText == false && issetSubText == true && _themaData.TimeInfo.get("BLOCK_TEXT_STORY") != null) // story only
						    {
								Double ftValue  = (Double) _themaData.TimeInfo.get("BLOCK_TEXT_STORY");
								musicTime = musicTime +  ftValue.floatValue();
						    }
						    else
						    {
						    	Double ftValue  = (Double) _themaData.TimeInfo.get("BLOCK_TEXT");
								musicTime = musicTime +  ftValue.floatValue();
							}
							break;
						
						case MThemaItem.ITEM_TYPE_PHOTO:
							// A captioned photo uses the caption block for its orientation when
							// the theme defines one, otherwise the plain image block.
							blockName = "BLOCK_IMAGE_CAPTION" + imageType;
							if(_themaData.TimeInfo.get(blockName) != null)
							{
								Double ftValue  = (Double)_themaData.TimeInfo.get(blockName);
								musicTime = musicTime +  ftValue.floatValue();
							}
							else
							{
								Double ftValue  = (Double)_themaData.TimeInfo.get("BLOCK_IMAGE" + imageType);
								musicTime = musicTime +  ftValue.floatValue();
							}
							break;
							
						case MThemaItem.ITEM_TYPE_VIDEO:
							// A video adds its trimmed duration in seconds.
							musicTime = musicTime + scene.videoItem.duration;
							break;
						default:
					}
	
					// prevType is not updated here, so a run after this scene is compared with the
					// orientation of the last uncaptioned photo.
					if(prevType.equals("_PORTRAIT"))
					{						
						Double ftValue  = (Double) _themaData.CalculatedPort.get(count + "");
						musicTime = musicTime + ftValue.floatValue();
					}
					else
					{
						Double ftValue  = (Double) _themaData.CalculatedLand.get(count + "");
						musicTime = musicTime + ftValue.floatValue();
					}
					count = 0;
				}
			}
			
			// Closes the segment's last run. Trace for a sole track followed by landscape,
			// landscape and portrait photos without captions and a title-only text: intro + outro
			// + Land["2"] + BLOCK_TEXT_TITLE + Port["1"] + Port["0"].
			if(prevType.equals("_PORTRAIT"))
			{
				Double ftValue  = (Double) _themaData.CalculatedPort.get(count + "");
				musicTime = musicTime + ftValue.floatValue();
			}
			else
			{
				Double ftValue  = (Double) _themaData.CalculatedLand.get(count + "");
				musicTime = musicTime + ftValue.floatValue();
			}
			
			floatTime = floatTime + musicTime;
			
			// Each track's own estimate is written back to its music item, and the sum over all
			// tracks is returned.
			MThemaItem bufThemaItem = _themaItemList.get(tracks[i]);
			bufThemaItem.musicItem.time = musicTime;
		}

		return floatTime;
	}
	
	/**
	 * Writes the whole list to SQLite: a new project first gets its t_project row, which sets
	 * _projectRowId, while a saved one first has its old scene rows removed. Either way every row
	 * is then inserted again; a false from the first step skips the insert.
	 */
	private boolean SaveVideo()
	{
		boolean result = true;
		
		if(_isNewProject)
		{
			if(CreateProjectToDb())
			{
				result = InsertDataForThisProjectToDb();
			}
			else result = false;
		}
		else
		{
			if(UpdateSavedProject())
			{
				result = InsertDataForThisProjectToDb();
			}
			else result = false;
		}
		
		return result;
	}
	
	private boolean CreateProjectToDb()
	{
		boolean result = true; 
		Date cDate = new Date();
	    // The creation date is stored as two-digit year/month/day text.
	    String curDate = new SimpleDateFormat("yy/MM/dd").format(cDate);
	    
		try
		{
			ContentValues values = new ContentValues();
			// Theme fields are stored as text; a null field becomes the text "null" through the
			// concatenation.
			values.put("f_th_id", "" + _thema.id );
			values.put("f_th_theme_id", "" + _thema.theme_id );
			values.put("f_th_name", "" + _thema.theme_name );
			values.put("f_th_thumb", "" + _thema.thumb );
			values.put("f_th_media", "" + _thema.media );
	        values.put("f_th_music_title", "" + _thema.music_title);
	        values.put("f_th_music_artist", "" + _thema.music_artist);
	        values.put("f_th_music_limit", "" + _thema.music_limit);
	        values.put("f_th_image_caption", "" + _thema.image_caption );
	        values.put("f_th_text_title", "" + _thema.text_title );
	        values.put("f_th_text_description", "" + _thema.text_description );
	        values.put("f_create_date", "" + curDate );
	        // A new project starts in state 0; ParseJson later sets state 2.
	        values.put("f_state", "0" );
	        
	        long rowId = Commons.g_SqliteDb.insert("t_project", null, values);
			
	        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
	        if (rowId == -1)
	        {
	        	result = false;
	        }
	        else
			{
				_projectRowId = (int)rowId;
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	private boolean InsertDataForThisProjectToDb()
	{
		boolean result = true;
		try
		{
			String sql = "";			
			Object[] bindArgs = new Object[0];
			int count = _themaItemList.size();
			// Rows are inserted in list order, so ascending rowid in t_scenes gives that order
			// back when GetProjectInfo reads them.
			for(int i = 0 ; i <count; i++)
			{
				MThemaItem themaItem = _themaItemList.get(i);		
				
		    	ContentValues values = new ContentValues();
		    	values.put("f_pno", "" + _projectRowId);
		    	values.put("f_type", "" + themaItem.type );
	        
		    	// The new t_scenes rowid becomes f_sno, linking the typed row to its scene.
		    	long rowId= Commons.g_SqliteDb.insert("t_scenes", null, values);
		    	int sceneNo = (int)rowId;
			 	
			 	if(themaItem.type == MThemaItem.ITEM_TYPE_TEXT)
			 	{
			 		sql = "insert into t_textscene(f_sno, f_text, f_subtext) Values(?,?,?)";
			 		bindArgs = new Object[] { "" + sceneNo, "" + themaItem.txtItem.text, "" + themaItem.txtItem.subtext };
			 	}
			 	else if (themaItem.type == MThemaItem.ITEM_TYPE_PHOTO)
			 	{
			 		sql = "insert into t_photoscene(f_sno, f_text, f_src, f_width, f_height) Values(?,?,?,?,?)";
			 		bindArgs = new Object[] { "" + sceneNo, "" + themaItem.photoItem.text, "" + themaItem.photoItem.src, "" + themaItem.photoItem.width, "" + themaItem.photoItem.height };
			 	}
			 	else if (themaItem.type == MThemaItem.ITEM_TYPE_VIDEO)
			 	{
			 		int play_audio = 0;
			 		// Booleans are stored as 1 or 0, matching the == 0 tests in GetProjectInfo.
			 		if(themaItem.videoItem.play_audio) play_audio = 1;
			 		
			 		int preparing = 0; // 0 : NonPrepareing, normal state, 1: preparing, just taken from video library
			 		if(themaItem.videoItem.preparing) preparing = 1;
			 		
			 		sql = "insert into t_videoscene(f_sno, f_src, f_duration,f_oriduration, f_start, f_playaudio, f_preparing) Values(?,?,?,?,?,?,?)";
			 		bindArgs = new Object[] { "" + sceneNo, "" + themaItem.videoItem.src, "" + themaItem.videoItem.duration, "" + themaItem.videoItem.origin_duration, "" + themaItem.videoItem.start, "" + play_audio, "" + preparing };
			 	}
			 	else if (themaItem.type == MThemaItem.ITEM_TYPE_MUSIC || themaItem.type == MThemaItem.ITEM_TYPE_MUSICLIBRARY)
			 	{
			 		// f_time is always written as '00:00'; the computed track time is not saved.
			 		sql = "insert into t_musicscene(f_sno, f_music, f_type, f_descryption, f_time, f_limit) Values(?,?,?,?,'00:00',?)";
			 		bindArgs = new Object[] { "" + sceneNo, "" + themaItem.musicItem.music, "" + themaItem.musicItem.type, "" + themaItem.musicItem.descryption, "" + themaItem.musicItem.limit };
			 	}
			 	
			 	Commons.g_SqliteDb.execSQL(sql, bindArgs);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		
		// After a successful first save the project counts as saved, so later saves rewrite its
		// rows instead of creating another project.
		if(_isNewProject && result)
		{
			_isNewProject = false;
		}
		
		return result;
	}
	
	/**
	 * Deletes the typed row of every scene of this project, choosing the table by f_type with text
	 * as the fallback, then deletes the scene rows themselves. A failure on one scene is logged
	 * and the loop moves on; exceptions here are only logged and the method still returns true, so
	 * SaveVideo goes on to reinsert.
	 */
	private boolean UpdateSavedProject()
	{
		boolean result = true;
		
		try
		{
			String sql = "select rowid,* from t_scenes where f_pno='" + _projectRowId + "'";
			
			Cursor bufCursor = Commons.g_SqliteDb.rawQuery(sql, null );
			if(bufCursor.moveToFirst())
			{
				while(true)
				{
					try
					{						
						String sql2;
						
						int bufIndex = bufCursor.getColumnIndex("rowid");
						int rowId = bufCursor.getInt(bufIndex);
						
						bufIndex = bufCursor.getColumnIndex("f_type");
						int bufType = bufCursor.getInt(bufIndex);
						
						switch(bufType)
						{
							case MThemaItem.ITEM_TYPE_PHOTO:
								sql2 = "delete from t_photoscene where f_sno='" + rowId + "'";
								break;
							case MThemaItem.ITEM_TYPE_VIDEO:
								sql2 = "delete from t_videoscene where f_sno='" + rowId + "'";
								break;
							case MThemaItem.ITEM_TYPE_MUSIC:
							case MThemaItem.ITEM_TYPE_MUSICLIBRARY:
								sql2 = "delete from t_musicscene where f_sno='" + rowId + "'";
								break;
							default:
								sql2 = "delete from t_textscene where f_sno='" + rowId + "'";
								break;
						}
						
						Commons.g_SqliteDb.execSQL(sql2);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if(!bufCursor.moveToNext()) break;
				}
			}
			
			bufCursor.close();
			
			sql = "delete from t_scenes where f_pno='" + _projectRowId + "'";
			Commons.g_SqliteDb.execSQL(sql);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Saves locally first so _projectRowId exists for ParseJson to update; only then is the server
	 * request sent under a progress dialog.
	 */
	private void MakeVideo()
	{
		if(SaveVideo())
		{
			ShowProgress("잠시만 기다려 주세요...");
			try
			{
				CreateVideoProjectToServer();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Toast.makeText(_context, "비디오 저장 과정에서 오류가 발생했습니다.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * POSTs the theme id, the shared acs value and the platform as form fields; both listeners
	 * close the progress dialog and only a response goes on to ParseJson. The URL also serves as
	 * the Volley request tag.
	 */
	private void CreateVideoProjectToServer() throws JSONException
	{
		String url = "https://home.service.example/api/2.0/mubl";
		
		StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String json)
			{
				CloseProgress();
				ParseJson(json);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				CloseProgress();
			}
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("theme_id", "" + _thema.id);
				params.put("acs", Commons.g_acs);
				params.put("platform", "android");
				return params;
			}
		};
		
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	
	/**
	 * Expects a JSON object whose id and pid both parse and are non-empty. On success the project
	 * row gets state 2, both ids and the current time in milliseconds, Commons.g_refreshDataType
	 * becomes 6 and the activity closes; any failure shows an error dialog and keeps the editor
	 * open.
	 */
	private void ParseJson(String json)
	{
		boolean result = true; 
		String mubl_id = "";
		String p_id = "";
		
		try
		{
			JSONObject response = new JSONObject(json);
			
			mubl_id = response.getString("id");
			p_id = response.getString("pid");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			result = false;
		}
		
		if(result && !Utils.isEmpty(mubl_id) && !Utils.isEmpty(p_id))
		{
			try
			{
				long date = System.currentTimeMillis();
				String sql = "update t_project set f_state='2', f_muble_id=?, f_project_id=?, f_video_date=? where ROWID=?";
				Commons.g_SqliteDb.execSQL(sql, new Object[] { mubl_id, p_id, "" + date, "" + _projectRowId });
			}
			catch(Exception e)
			{
				result = false;
			}
			
			if(result)
			{				
				Commons.g_refreshDataType = 6;
				finish();
			}
			else Dlgs.simpleDlg(this, null, "동영상을 만드는 과정에 예상치 않은 오류가 발생하였습니다.", "확인");
		}
		else
		{
			Dlgs.simpleDlg(this, null, "서버롤 통해 동영상을 만드는과정에 예상치 않은 오류가 발생하였습니다.", "확인");
		}
	}
	
	/**
	 * Appends an empty text scene unless the scene limit is reached; empty strings rather than
	 * nulls give BLOCK_TEXT timing in CalculateTrackTime.
	 */
	private void AddTextItem()
	{
		if(CheckSceneCountLimit() == false)
		{
			MThemaItem bufSceneItem = new MThemaItem();
			MTextItem bufTextItem = new MTextItem();
			bufTextItem.text = "";
			bufTextItem.subtext = "";
			bufSceneItem.txtItem = bufTextItem;
			bufSceneItem.type = MThemaItem.ITEM_TYPE_TEXT;
			_themaItemList.add(bufSceneItem);
			
			UpdateLayout();
		}
		else ShowSceneLimitAlertPop();
	}

	/**
	 * Opens the album picker allowing up to 10 picks; the chosen paths come back through
	 * Commons.g_transObj under REQUEST_CODE_ALBUM.
	 */
	private void AddPhotoItem()
	{
		if(CheckSceneCountLimit() == false)
		{
			Intent goAlbum = new Intent(this, AlbumActivity.class);
			goAlbum.putExtra("SelectionCount", 10);
			startActivityForResult(goAlbum, REQUEST_CODE_ALBUM);
		}
		else ShowSceneLimitAlertPop();
	}
	
	private void AddPhotoItemToServer(String file_path, String subText) 
	{
		// The extension is the text after the last dot, lower-cased and trimmed: "IMG_01.JPG"
		// gives "jpg". A path with no dot yields the whole path, which fails the check.
		String file_ext = file_path.substring(file_path.lastIndexOf(".")+1);
        file_ext = file_ext.toLowerCase().trim();

        if(!file_ext.equals("png") && !file_ext.equals("gif") && !file_ext.equals("jpg") && !file_ext.equals("jpeg"))
    	{
    		Intent showLimitScene  = new Intent(this, PopCommonAlertActivity.class);
    		showLimitScene.putExtra("title", "알림");
    		showLimitScene.putExtra("content", "\"png\", \"gif\", \"jpg\", \"jpeg\" 파일들만 가능합니다.");
    		startActivity(showLimitScene);
    	}
        else
        {        
			MThemaItem bufSceneItem = new MThemaItem();
			MPhotoItem photoItem = new MPhotoItem();
			photoItem.src = file_path;
			photoItem.text = subText;
			
			// The file is decoded only to read its size; the width and height later pick landscape
			// or portrait timing.
			Bitmap bitmap = BitmapFactory.decodeFile(file_path);
			photoItem.height = bitmap.getHeight();			
			photoItem.width = bitmap.getWidth();
			
			bufSceneItem.photoItem = photoItem;
			bufSceneItem.type = MThemaItem.ITEM_TYPE_PHOTO;
			_themaItemList.add(bufSceneItem);
			
			UpdateLayout();
        }
	}
	
	/**
	 * Replaces only the caption of the row at _choosedPos; a non-empty caption moves the photo out
	 * of the uncaptioned runs and gives it its own block time.
	 */
	private void ChangePhotoItemToServer(String text) 
	{
		MThemaItem bufSceneItem = _themaItemList.get(_choosedPos);
		bufSceneItem.photoItem.text = text;
		
		UpdateLayout();
	}
	
	private void AddVideoItem()
	{
		// Both the scene limit and the video limit must leave room for one more.
		if(CheckSceneCountLimit()== false && CheckVideoCountLimit() == false)
		{
			Intent goVideo = new Intent(this, VideoActivity.class);
			startActivityForResult(goVideo, REQUEST_CODE_VIDEO);
		}
		else ShowSceneLimitAlertPop();
	}
	
	private void AddVideoItemToServer(MVideoItem chooseVideoItem)
	{
		String file_path = chooseVideoItem.src;	
		String file_ext = file_path.substring(file_path.lastIndexOf(".")+1);
        file_ext = file_ext.toLowerCase().trim();

        if(!file_ext.equals("mp4") && !file_ext.equals("avi") && !file_ext.equals("mov"))
    	{
    		Intent showLimitScene  = new Intent(this, PopCommonAlertActivity.class);
    		showLimitScene.putExtra("title", "알림");
    		showLimitScene.putExtra("content", "\"mp4\", \"avi\", \"mov\" 파일들만 가능합니다.");
    		startActivity(showLimitScene);
    	}
        else
        {        
			
			MThemaItem bufSceneItem = new MThemaItem();
			MVideoItem videoItem = new MVideoItem();
			videoItem.src = file_path;
			
			// Uses the MediaStore thumbnail when one exists; otherwise a mini thumbnail is written
			// as JPEG quality 60 under Commons.g_appPath, named by the current time in
			// milliseconds, in the folder onDestroy empties.
			String thumbPath = GetThumbnailPathFromVideo(file_path);
			if(thumbPath.length() == 0)
			{
				// The /storage/emulated/0/ prefix is rewritten to /sdcard/ before generating.
				Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file_path.replace("/storage/emulated/0/", "/sdcard/"), MediaStore.Video.Thumbnails.MINI_KIND);
	        	String newFileName = Commons.g_appPath + System.currentTimeMillis() + ".jpg";
	       		File fileCacheItem = new File(newFileName);
	           	OutputStream out = null;
	        	
	           	try 
	        	{
	           		fileCacheItem.createNewFile();
	            	out = new FileOutputStream(fileCacheItem);
	            	thumb.compress(Bitmap.CompressFormat.JPEG, 60, out);
	        	}
	        	catch (Exception e) 
	        	{
	            	e.printStackTrace();
	        	} 
	        	finally 
	        	{
	        		try
	        		{
	        			out.close();
	        		} 
	        		catch (IOException e)
	        		{
	        			e.printStackTrace();
	        		}
	        	}
				videoItem.thumbpath = newFileName;
			}
			else
			{
				videoItem.thumbpath = thumbPath;
			}
			
			// The picker reports milliseconds; this truncates to whole seconds and caps the scene
			// at 30 s, while origin_duration keeps the full length. Example: 47800 ms gives 47, so
			// duration 30 and origin_duration 47.
			int videoTime = (int)(chooseVideoItem.duration / 1000.0f);
			if(videoTime >= 30) videoItem.duration = 30;
			else videoItem.duration = videoTime; 
			videoItem.origin_duration = videoTime;
			videoItem.start = 0;
			videoItem.play_audio = true;
			// New videos start at 0 with audio on and are marked preparing, saved as 1 in
			// f_preparing.
			videoItem.preparing = true;
			
			bufSceneItem.videoItem = videoItem;
			bufSceneItem.type = MThemaItem.ITEM_TYPE_VIDEO;
			
			_themaItemList.add(bufSceneItem);
			
			UpdateLayout();
        }
	}
	
	
	/**
	 * Applies the trim returned by the video editor to the row at _choosedPos; the new duration
	 * changes both the scene count and the track time.
	 */
	private void ChangeVideoItemToServer(float start_time, float duration, boolean isAudioPlay)
	{
		MThemaItem bufSceneItem = _themaItemList.get(_choosedPos);
		bufSceneItem.videoItem.duration = duration;
		bufSceneItem.videoItem.start = start_time;
		bufSceneItem.videoItem.play_audio = isAudioPlay;
		
		UpdateLayout();
	}
	
	/**
	 * Appends a library track at the end, copying _recentMusicItem field by field so the tracks do
	 * not share one object.
	 */
	private void AddMusicItem()
	{
		MThemaItem bufThemaItem = new MThemaItem();
		MMusicItem bufMusicItem = new MMusicItem();
		bufMusicItem.music = _recentMusicItem.music;
		bufMusicItem.type = _recentMusicItem.type;
		bufMusicItem.limit = _recentMusicItem.limit;
		bufMusicItem.descryption = _recentMusicItem.descryption;
		
		bufThemaItem.musicItem = bufMusicItem;
		bufThemaItem.type = MThemaItem.ITEM_TYPE_MUSICLIBRARY;
		
		_themaItemList.add(bufThemaItem);
		
		UpdateLayout();
	}
	
	private void ChangeMusicFileToServer(String strFile, int duration)
	{
		// Only mp3, wav and mov extensions are accepted, tested the same way as for photos.
		String file_ext = strFile.substring(strFile.lastIndexOf(".")+1);
        file_ext = file_ext.toLowerCase().trim();

        if(!file_ext.equals("mp3") && !file_ext.equals("wav") && !file_ext.equals("mov"))
    	{
    		Intent showLimitScene  = new Intent(this, PopCommonAlertActivity.class);
    		showLimitScene.putExtra("title", "알림");
    		showLimitScene.putExtra("content", "\"mp3\", \"wav\", \"mov\" 파일들만 가능합니다.");
    		startActivity(showLimitScene);
    	}
        else
        {        
			// Turns the track at _choosedPos into a device-file track; integer division drops the
			// milliseconds, so 215432 ms gives limit "215".
			MThemaItem bufSceneItem = _themaItemList.get(_choosedPos);
			bufSceneItem.musicItem.limit = "" + duration / 1000; // in seconds
			bufSceneItem.musicItem.music = strFile;
	
			// The description is the file name after the last slash.
			String fileName = strFile.substring(strFile.lastIndexOf('/')+1, strFile.length());
			bufSceneItem.musicItem.descryption = fileName; 
			bufSceneItem.musicItem.type = "resource";
			bufSceneItem.type = MThemaItem.ITEM_TYPE_MUSIC;
			
			UpdateLayout();
        }
	}
	
	/**
	 * Rewrites the track at _choosedPos in place with the library pick: the id as text (-1 if
	 * absent), type "mubl_library", the returned total time as limit and "title - artist" as
	 * description.
	 */
	private void setMusicItemFromServerLibrary(Intent data) {
		String title = data.getStringExtra("title"); // music name
		String artist = data.getStringExtra("artist");
		String alltime = data.getStringExtra("alltime");
		int id = data.getIntExtra("id", -1);

		MThemaItem bufSceneItem = _themaItemList.get(_choosedPos);
		MMusicItem bufMusicItem = bufSceneItem.musicItem;
		
		bufMusicItem.music = id + "";
		bufMusicItem.type = "mubl_library";
		bufMusicItem.limit = alltime;
		bufMusicItem.descryption = title + " - " + artist;
		bufSceneItem.type = MThemaItem.ITEM_TYPE_MUSICLIBRARY;
		
		UpdateLayout();
		
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			// Tapping the count opens the warning for the highest level reached, stops the blink,
			// clears the shadow and marks that level as seen so UpdateSceneCount does not restart
			// it; below both levels the tap does nothing.
			case R.id.txv_themaedit_scenecount:
			{
				if(_sceneCount > SCENE_COUNT_WRITER || _videoSceneCount > VIDEO_SCENE_COUNT_WRITER)
				{
					if(_sceneCount > SCENE_COUNT_PD || _videoSceneCount > VIDEO_SCENE_COUNT_PD)
					{
						_isBlinkStarted = false;
						_isPopShowedForPD = true;
						ui_txvSceneCount.setShadowLayer(0, 0, 0, 0xFFFFFFFF);
						
						Intent showAlertForPD  = new Intent(this, PopAlertPDActivity.class);
						startActivity(showAlertForPD);
					}
					else
					{
						_isBlinkStarted = false;
						_isPopShowedForWriter = true;
						ui_txvSceneCount.setShadowLayer(0, 0, 0, 0xFFFFFFFF);
						
						Intent showAlertForWriter  = new Intent(this, PopAlertWriterActivity.class);
						startActivity(showAlertForWriter);
					}
				}
				break;
			}
				
			case R.id.imv_themaedit_alpha:
			case R.id.lly_themaedit_add_cancel:
			case R.id.lly_themaedit_music_cancel:
			{
				HidePopup();
				break;
			}
			
			case R.id.lly_themaedit_add_photo:
			{
				HidePopup();
				
				AddPhotoItem();
				break;
			}
			
			case R.id.lly_themaedit_add_video:
			{
				HidePopup();
				
				AddVideoItem();
				break;
			}
				
			case R.id.lly_themaedit_add_text:
			{
				HidePopup();
				
				AddTextItem();
				break;
			}
			
			case R.id.lly_themaedit_add_music:
			{
				HidePopup();
				
				AddMusicItem();
				break;
			}
			
			case R.id.lly_themaedit_add_myend:
			{
				HidePopup();
				
				Utils.shortToast(this, "준비중입니다.");
				
				break;
			}
			
			
			
			case R.id.iv_add_center:
			case R.id.iv_add_bottom:
				// Both add buttons open the same menu.
				ShowPopup();
				break;
			case R.id.lly_themaedit_save_video:
			{
				HidePopup();
				
				// SaveVideo runs once right away and again if OK is pressed; the first run clears
				// _isNewProject, so the second goes through UpdateSavedProject and replaces the
				// rows instead of duplicating them.
				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			    builder.setIcon(R.drawable.ic_launcher);
			    builder.setTitle("알림");
			    builder.setMessage("지금까지의 편집내용을 저장합니다.\n나중에 이어서 편집하려면 '저장본'탭을 눌러주세요.");

			    builder.setPositiveButton("확인",
			            new DialogInterface.OnClickListener()
			    {
			        @Override
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	SaveVideo();
			            dialog.dismiss();
			        }
			    });

			    builder.show();
			    
				SaveVideo();
						
				break;
			}
			
			case R.id.lly_themaedit_make_video:
			{
				// mHasScene comes from ShowPopup, which ran when this menu opened.
				if(!mHasScene) {
					Utils.shortToast(this, "컨텐츠를 추가해주세요.");
					break;
				}
				
				// The over-limit checks count only existing rows, so exactly 60 scenes or 10
				// videos are allowed.
				if( CheckSceneCountOverLimit() == true || CheckVideoCountOverLimit() == true)
				{
					ShowSceneLimitAlertPop();
				}
				else 
				{
					MakeVideo();	
					HidePopup();
				}
				
				break;
			}
			
			case R.id.lly_themaedit_music_phone:
			{
				HidePopup();
				
				// Any app that provides audio content can answer; the result arrives under
				// REQUEST_CODE_PHONE_MUSIC and replaces the track at _choosedPos.
				Intent intent_upload = new Intent();
                intent_upload.setType("audio/*");
                intent_upload.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent_upload, REQUEST_CODE_PHONE_MUSIC);
                
				break;
			}
				
			
			case R.id.lly_themaedit_music_library:
			{
				HidePopup();
								
				AddMusicSelectFromLibrary();
				break;
				
			}
			
			case R.id.lly_themaedit_music_del:
			{
				HidePopup();
				
				// Index 0 is the first track, which can be removed neither here nor by long press.
				if(_curMusicPosition == 0)
				{
					Dlgs.simpleDlg(_context, null, "이 트랙은 삭제할수 없습니다.", "확인");
					break;
				}
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
				alertDialogBuilder.setTitle(getString(R.string.app_name));

				// set dialog message
				alertDialogBuilder
					.setIcon(R.drawable.ic_launcher)
					.setMessage("정말 삭제 하시겠습니까?")
					.setCancelable(false)
					.setPositiveButton("확인",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							
							DeleteTrack();
						}
					  })
					.setNegativeButton("취소",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
				
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// With no menu open, asks whether to save; saving and not saving both set
		// Commons.g_refreshDataType to 5 and close, while cancel stays. With a menu open, Back
		// only closes it.
		if(_isPopShowed == false && _isMusicPopShowed == false)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		    builder.setIcon(R.drawable.ic_launcher);
		    builder.setTitle("무블");
		    builder.setMessage("지금까지의 편집내용을 저장하시겠습니까?");

		    builder.setPositiveButton("저장",
		            new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	SaveVideo();
		            dialog.dismiss();
		            Commons.g_refreshDataType = 5;
		            finish();
		        }
		    });

		    builder.setNegativeButton("저장 안함",
		            new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
		            dialog.dismiss();
		            
		            Commons.g_refreshDataType = 5;
		            finish();
		        }
		    });

		    builder.setNeutralButton("취소",
		            new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
		            dialog.cancel();
		        }
		    });

		    builder.show();
		}
		else
		{
			HidePopup();
		}
	}
	
	/**
	 * Opens the library picker with the current track's description and limit; the pick returns
	 * under REQUEST_CODE_LIBRARY_MUSIC.
	 */
	private void AddMusicSelectFromLibrary()
	{
		Intent goMusicLibrary = new Intent(this, MusicFromLibraryActivity.class);
		goMusicLibrary.putExtra("title", _themaItemList.get(_curMusicPosition).musicItem.descryption);
		goMusicLibrary.putExtra("alltime", _themaItemList.get(_curMusicPosition).musicItem.limit);
		
		startActivityForResult(goMusicLibrary, REQUEST_CODE_LIBRARY_MUSIC);
	}
	
	/**
	 * Both delete methods remove the row at _choosedPos and refresh, so the dialog must still
	 * refer to the row that opened it.
	 */
	private void DeleteScene()
	{
		_themaItemList.remove(_choosedPos);
		UpdateLayout();
	}
	
	private void DeleteTrack()
	{
		_themaItemList.remove(_choosedPos);
		UpdateLayout();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long itemId) 
	{
		// Records the row for the delete dialog; scene rows are always offered for deletion, music
		// rows only when not at index 0.
		_choosedPos = position;
		MThemaItem item = _themaItemList.get(position);
		switch(item.type)
		{
			case MThemaItem.ITEM_TYPE_MUSIC:
			case MThemaItem.ITEM_TYPE_MUSICLIBRARY:
				_curMusicPosition = position;
				break;
			default:
		}
		
		if(item.type == MThemaItem.ITEM_TYPE_TEXT || item.type == MThemaItem.ITEM_TYPE_PHOTO || item.type == MThemaItem.ITEM_TYPE_VIDEO)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
			alertDialogBuilder.setTitle(getString(R.string.app_name));

			// set dialog message
			alertDialogBuilder
				.setIcon(R.drawable.ic_launcher)
				.setMessage("정말 삭제 하시겠습니까?")
				.setCancelable(false)
				.setPositiveButton("확인",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						
						DeleteScene();
					}
				  })
				.setNegativeButton("취소",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}
		else if(_curMusicPosition == 0)
		{
			Dlgs.simpleDlg(_context, null, "이 트랙은 삭제할수 없습니다.", "확인");
		}
		else
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
			alertDialogBuilder.setTitle(getString(R.string.app_name));

			// set dialog message
			alertDialogBuilder
				.setIcon(R.drawable.ic_launcher)
				.setMessage("정말 삭제 하시겠습니까?")
				.setCancelable(false)
				.setPositiveButton("확인",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						
						DeleteTrack();
					}
				  })
				.setNegativeButton("취소",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}
		
		// Returning true consumes the long press so onItemClick does not also fire.
		return true;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parrent, View view, int position, long id)
	{
		// The position stored here is where the editor's result is written in onActivityResult.
		_choosedPos =  position;
		
		MThemaItem item = _themaItemList.get(position);
		switch(item.type)
		{
			case MThemaItem.ITEM_TYPE_TEXT: // Text Scene
			{
				Intent goTextEdit = new Intent(this, ThemaTextItemEditActivity.class);
				goTextEdit.putExtra("title", item.txtItem.text);
				goTextEdit.putExtra("content", item.txtItem.subtext);
				// The theme's length values travel under the keys defined at the top of the class.
				goTextEdit.putExtra(EXTRA_LENGTH_TITLE, _thema.text_title);
				goTextEdit.putExtra(EXTRA_LENGTH_DESC, _thema.text_description);
				startActivityForResult(goTextEdit, REQUEST_EDIT_TEXT);
				break;
			}
			case MThemaItem.ITEM_TYPE_PHOTO: // Photo Scene
			{
				Intent goPhotoEdit = new Intent(this, ThemaPhotoItemEditActivity.class);
				goPhotoEdit.putExtra("photoURL", item.photoItem.src);
				goPhotoEdit.putExtra("content", item.photoItem.text);
				
				goPhotoEdit.putExtra(EXTRA_LENGTH_DESC, _thema.image_caption);
				
				startActivityForResult(goPhotoEdit, REQUEST_EDIT_PHOTO);
				break;
			}
			case MThemaItem.ITEM_TYPE_VIDEO: // Video Scene
			{
				Intent goVideoEdit = new Intent(this, ThemaVideoItemEditActivity.class);
				// The source path drops any "thumb/" segment and the thumb extra is the source
				// without ".mp4".
				goVideoEdit.putExtra("video_src", item.videoItem.src.replace("thumb/", ""));
				goVideoEdit.putExtra("video_thumb", item.videoItem.src.replace(".mp4", ""));
				goVideoEdit.putExtra("video_duration", item.videoItem.duration);
				goVideoEdit.putExtra("video_start", item.videoItem.start);
				goVideoEdit.putExtra("video_play_audio", item.videoItem.play_audio);
				goVideoEdit.putExtra("video_preparing", item.videoItem.preparing);
				startActivityForResult(goVideoEdit, REQUEST_EDIT_VIDEO);
				break;
			}
			case MThemaItem.ITEM_TYPE_MUSIC: // Music File Scene
			case MThemaItem.ITEM_TYPE_MUSICLIBRARY: // Music Library Scene
			{
				// Remembers which track the music menu acts on.
				_curMusicPosition = position;
				ShowMusicPopupLayout();
				break;
			}
			default:
				break;
		}
	}
	
	private void ShowMusicPopupLayout()
	{
		_isMusicPopShowed = true;
		Animation animShow = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		ui_llyMusicPop.setVisibility(View.VISIBLE);
		ui_llyMusicPop.startAnimation(animShow);
		ui_imvAlpha.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // See which child activity is calling us back.
		switch (requestCode)
		{
		    case REQUEST_CODE_ALBUM :
			    if (resultCode == RESULT_OK)
			    {
			    	// The album returns its paths through Commons.g_transObj; copying them keeps
			    	// this list apart from the shared object, and each path is checked and
			    	// appended in order.
			    	ArrayList<String> photos = new ArrayList<String>((ArrayList<String>)Commons.g_transObj);			    		
					int count = photos.size();
					if(count > 0)
					{
						for(int i = 0 ; i <count; i++)
						{
							String strFile = photos.get(i);
							AddPhotoItemToServer(strFile, "");
						}
					}
			    }

			break;
			
		    case REQUEST_CODE_VIDEO :
		    	if (resultCode == RESULT_OK)
		    	{
		    		ArrayList<MVideoItem> arr = new ArrayList<MVideoItem>((ArrayList<MVideoItem>)Commons.g_transObj);
		    		
		    		// Only the first chosen video is used.
		    		MVideoItem chooseVideoItem = arr.get(0);
			    	AddVideoItemToServer(chooseVideoItem);
			    }
		    	else return;
			
		    	break;
		    	
		    case REQUEST_CODE_PHONE_MUSIC :
		    	
		    	if (resultCode == RESULT_OK)
		    	{
		    		Uri uri = data.getData();
		    		// MediaPlayer.create is used only to read the length in milliseconds; it
		    		// returns null when the URI cannot be played.
		    		MediaPlayer mp = MediaPlayer.create(_context, uri);
		    		int duration = mp.getDuration();
		    		// The content URI is resolved to a file path so the extension check can run on
		    		// it.
		    		ChangeMusicFileToServer(GetRealPathFromURI(_context, uri), duration);
		    	}
		    	break;
		    	
		    case REQUEST_CODE_LIBRARY_MUSIC:
		    	
		    	if (resultCode == RESULT_OK)
		    	{
		    		setMusicItemFromServerLibrary(data);
		    	}
		    	
		    	break;
		    	
		    case REQUEST_EDIT_TEXT :
		    
		    	if (resultCode == RESULT_OK)
		    	{
		    		String title = data.getStringExtra("title");
		    		String content = data.getStringExtra("content");
		    		
		    		// Title and content replace the text of the row at _choosedPos.
		    		MThemaItem bufSceneItem = _themaItemList.get(_choosedPos);
		    		bufSceneItem.txtItem.text = title;
		    		bufSceneItem.txtItem.subtext = content;
		    		
		    		UpdateLayout();
		    	}
		    	else return;
		    	
		    	break;
		    	
		    case REQUEST_EDIT_PHOTO :
			    
		    	if (resultCode == RESULT_OK)
		    	{
		    		String content = data.getStringExtra("content");
		    		ChangePhotoItemToServer(content);
		    	}
		    	else return;
		    	
		    	break;
		    	
		    case REQUEST_EDIT_VIDEO :
			    
		    	if (resultCode == RESULT_OK)
		    	{
		    		// Missing extras default to zero and no audio.
		    		float startTime 	= data.getFloatExtra("startTime", 0.0f);
		    		float duration 		= data.getFloatExtra("duration", 0.0f);
		    		boolean playAudio 	= data.getBooleanExtra("playAudio", false);
		    		
		    		Logger.d(TAG, "onActivityResult - startTime : " + startTime);
		    		Logger.d(TAG, "onActivityResult - duration : " + duration);
		    		Logger.d(TAG, "onActivityResult - playAudio : " + playAudio);
		    		
		    		ChangeVideoItemToServer(startTime, duration, playAudio);
		    	}
		    	else return;
		    	break;
    	}
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		switch(msg.what)
		{
			// Blink step from TextBlinkThread: the radius goes 15, 20, 25, 20, 15, 10, then 5 is
			// reset to 10 and it climbs again, so 10 shows twice and 5 never.
			case 10:
				if(_plus)
				{ 
					_round = _round + 5;
				}
				else 
				{
					_round = _round - 5;
				}
				
				if(_round == 25)
				{
					_plus = false;
				}
				else if(_round == 5)
				{
					_round = 10; _plus = true;
				}
				
				// The shadow change is posted to the UI thread.
				runOnUiThread(new Runnable()         
				{
					@Override
					public void run() 
					{
						ui_txvSceneCount.setShadowLayer(_round, -4, 4, 0xFFFFFFFF);
					}
				});			
				break;
				
			// Counts finished album uploads; msg.arg1 carries the expected total, and the progress
			// dialog closes once the count reaches it.
			case REQUEST_UPLOAD_ALBUM:
			{
				_uploadAlbumCnt++;		
				if(_uploadAlbumCnt >=msg.arg1)
				{
					CloseProgress();
				}
				UpdateLayout();
				break;
			}
			
			// For videos, reaching the total switches the progress message instead of closing it.
			case REQUEST_UPLOAD_VIDEO:
				_uploadVideoCnt++;
				
				if(_uploadVideoCnt >= msg.arg1)
				{
					ShowProgress("서버에서 비디오 인코딩 중입니다.\n잠시만 기다려주세요.");
				}
				UpdateLayout();
				break;
				
				
			case REQUEST_UPLOAD_PHONE_MUSIC:
				CloseProgress();
				UpdateLayout();
				break;
				
			case 1004: 
			{
				MEvent obj = (MEvent)msg.obj;				
				break;
			}
		}
		
		// Every message is also passed on to the parent's handleMessage.
		return super.handleMessage(msg);
	}
	
	/**
	 * Rebuilds _themaItemList from SQLite: this project's scene rows in ascending rowid, which is
	 * save order, each joined by f_sno to its typed table. A scene whose typed row is missing is
	 * skipped and an error on one scene is logged without stopping the rest. GetDataForCurThema
	 * runs afterwards even when loading failed, since on this path the timing tables come only
	 * from the server.
	 */
	private void GetProjectInfo() 
	{
		try
		{
			boolean recentMusicSetted = false; 
			
			String sql = "select rowid, * from t_scenes where f_pno='" + _projectRowId + "' order by rowid ASC";
			
			Cursor bufCursor = Commons.g_SqliteDb.rawQuery(sql, null );
			if(bufCursor.moveToFirst())
			{
				while(true)
				{
					try
					{
						Cursor bufCursor2;
						String sql2;
						
						int bufIndex = bufCursor.getColumnIndex("rowid");
						int rowId = bufCursor.getInt(bufIndex);
						bufIndex = bufCursor.getColumnIndex("f_type");
						int bufType = bufCursor.getInt(bufIndex);
						
						switch(bufType)
						{
							case MThemaItem.ITEM_TYPE_VIDEO:
								sql2 = "select * from t_videoscene where f_sno='" + rowId + "'";
								bufCursor2 = Commons.g_SqliteDb.rawQuery(sql2, null );
								if(bufCursor2.moveToFirst())
								{
									MThemaItem bufSceneItem = new MThemaItem();
									MVideoItem videoItem = new MVideoItem();
									videoItem.src = bufCursor2.getString(bufCursor2.getColumnIndex("f_src"));
									String file_path = videoItem.src;
									// Thumbnails are found or regenerated as when the video was
									// first added, since generated files under Commons.g_appPath
									// are removed in onDestroy.
									String thumbPath = GetThumbnailPathFromVideo(file_path);
									if(thumbPath.length() == 0)
									{
										file_path = file_path.replace("/storage/emulated/0/", "/sdcard/");
										Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file_path, MediaStore.Video.Thumbnails.MINI_KIND);
										String newFileName = Commons.g_appPath + System.currentTimeMillis() + ".jpg";
							            File fileCacheItem = new File(newFileName);
							            OutputStream out = null;
							        	
							            try 
							            {
							            	fileCacheItem.createNewFile();
							                out = new FileOutputStream(fileCacheItem);
							                thumb.compress(Bitmap.CompressFormat.JPEG, 60, out);
							            } 
							            catch (Exception e) 
							            {
							                e.printStackTrace();
							            } 
							            finally 
							            {
							                try
							                {
							                    out.close();
							                } 
							                catch (IOException e)
							                {
							                    e.printStackTrace();
							                }
							            }
							            videoItem.thumbpath = newFileName;
									}
									else
									{
										videoItem.thumbpath = thumbPath;
									}
									
									videoItem.duration =  bufCursor2.getInt(bufCursor2.getColumnIndex("f_duration"));
									videoItem.origin_duration =  bufCursor2.getInt(bufCursor2.getColumnIndex("f_oriduration"));
                                    videoItem.start =  bufCursor2.getInt(bufCursor2.getColumnIndex("f_start"));
									
									// A stored 0 means false; any other value means true.
									if( bufCursor2.getInt(bufCursor2.getColumnIndex("f_playaudio")) == 0 ) {
										videoItem.play_audio =  false;
									} else {
										videoItem.play_audio =  true;
									}

									if( bufCursor2.getInt(bufCursor2.getColumnIndex("f_preparing")) == 0 ) {
										videoItem.preparing =  false;
									} else {
										videoItem.preparing =  true;
									}

                                    bufSceneItem.videoItem = videoItem;
									bufSceneItem.type = MThemaItem.ITEM_TYPE_VIDEO;
									
									_themaItemList.add(bufSceneItem);
								}
								break;
							case MThemaItem.ITEM_TYPE_PHOTO:
								sql2 = "select * from t_photoscene where f_sno='" + rowId + "'";
								bufCursor2 = Commons.g_SqliteDb.rawQuery(sql2, null );
								if(bufCursor2.moveToFirst())
								{
									MThemaItem bufSceneItem = new MThemaItem();
									MPhotoItem photoItem = new MPhotoItem();

									photoItem.src = bufCursor2.getString(bufCursor2.getColumnIndex("f_src"));
                                    photoItem.text = bufCursor2.getString(bufCursor2.getColumnIndex("f_text"));
                                    
                                    photoItem.width = bufCursor2.getInt(bufCursor2.getColumnIndex("f_width"));
                                    photoItem.height  = bufCursor2.getInt(bufCursor2.getColumnIndex("f_height"));
                                    
                                    bufSceneItem.photoItem = photoItem;
									bufSceneItem.type = MThemaItem.ITEM_TYPE_PHOTO;
									
									_themaItemList.add(bufSceneItem);
								}
								break;
							case MThemaItem.ITEM_TYPE_MUSIC:
								
								sql2 = "select * from t_musicscene where f_sno='" + rowId + "'";
								bufCursor2 = Commons.g_SqliteDb.rawQuery(sql2, null );
								if(bufCursor2.moveToFirst())
								{
									MThemaItem bufThemaItem = new MThemaItem();
									MMusicItem bufMusicItem = new MMusicItem();
									bufMusicItem.music = bufCursor2.getString(bufCursor2.getColumnIndex("f_music"));
									bufMusicItem.type = bufCursor2.getString(bufCursor2.getColumnIndex("f_type"));
									bufMusicItem.limit = bufCursor2.getString(bufCursor2.getColumnIndex("f_limit"));
									bufMusicItem.descryption = bufCursor2.getString(bufCursor2.getColumnIndex("f_descryption"));
									
									bufThemaItem.musicItem = bufMusicItem;	
									bufThemaItem.type = MThemaItem.ITEM_TYPE_MUSIC;
									
									_themaItemList.add(bufThemaItem);		
								}
								
								break;
							case MThemaItem.ITEM_TYPE_MUSICLIBRARY:
								sql2 = "select * from t_musicscene where f_sno='" + rowId + "'";
								bufCursor2 = Commons.g_SqliteDb.rawQuery(sql2, null );
								if(bufCursor2.moveToFirst())
								{
									MThemaItem bufThemaItem = new MThemaItem();
									MMusicItem bufMusicItem = new MMusicItem();
									bufMusicItem.music = bufCursor2.getString(bufCursor2.getColumnIndex("f_music"));
									bufMusicItem.type = bufCursor2.getString(bufCursor2.getColumnIndex("f_type"));
									bufMusicItem.limit = bufCursor2.getString(bufCursor2.getColumnIndex("f_limit"));
									bufMusicItem.descryption = bufCursor2.getString(bufCursor2.getColumnIndex("f_descryption"));
									
									bufThemaItem.musicItem = bufMusicItem;	
									bufThemaItem.type = MThemaItem.ITEM_TYPE_MUSICLIBRARY;
									
									_themaItemList.add(bufThemaItem);		
									
									// Only the first library track is copied, so AddMusicItem
									// repeats that one.
									if(!recentMusicSetted) 
									{
										_recentMusicItem = new MMusicItem();
										_recentMusicItem.music = bufMusicItem.music;
										_recentMusicItem.type = bufMusicItem.type;
										_recentMusicItem.limit = bufMusicItem.limit;
										_recentMusicItem.descryption = bufMusicItem.descryption;
										recentMusicSetted = true;
									}
								}
								
								break;
		
							// Any other type, including types not listed, is read as a text scene.
							default:
								sql2 = "select * from t_textscene where f_sno='" + rowId + "'";
								bufCursor2 = Commons.g_SqliteDb.rawQuery(sql2, null );
								if(bufCursor2.moveToFirst())
								{
									MThemaItem bufSceneItem = new MThemaItem();
									MTextItem bufTextItem = new MTextItem();
									bufTextItem.text = bufCursor2.getString(bufCursor2.getColumnIndex("f_text"));
									bufTextItem.subtext = bufCursor2.getString(bufCursor2.getColumnIndex("f_subtext"));
									
									bufSceneItem.txtItem = bufTextItem;
									bufSceneItem.type = MThemaItem.ITEM_TYPE_TEXT;
									
									_themaItemList.add(bufSceneItem);		
								}
								break;						
						}
						
						// Each per-scene cursor is closed before moving to the next scene row.
						if(bufCursor2 != null)
						{
							bufCursor2.close();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if(!bufCursor.moveToNext()) break;
				}
			}
			
			if(bufCursor != null)
			{
				bufCursor.close();
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		GetDataForCurThema();
	}
	
	private void GetDataForCurThema()
	{
		// Requests the theme with free=1, the shared acs value and the platform in the query
		// string. A parse error or network error only closes the progress dialog, leaving the
		// timing tables unfilled; a good reply goes to ParseJSON, which closes it as well.
		String url = "https://home.service.example/api/2.0/theme/" + _thema.id + "?free=1&acs=" + Commons.g_acs + "&platform=android";
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
		    @Override
		    public void onResponse(String json)
		    {
		    	try
				{
					JSONObject response = new JSONObject(json);
					ParseJSON(response);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					CloseProgress();
				}
		    }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            	CloseProgress();
            }
            
        });
        
        MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	
	@SuppressWarnings("resource")
	protected void ParseJSON(JSONObject response) 
	{
		try
		{
			// The response must contain a "theme" object; timeinfo and theme_data are each read on
			// their own, so a missing one keeps the value already held by _thema.
			JSONObject theme = response.getJSONObject("theme");

			try
			{
				_thema.time_info = theme.getString("timeinfo");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			try
			{
				_thema.theme_data = theme.getString("theme_data");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			
			
			ParseThemaData(_thema.time_info, _thema.theme_data);
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
			CloseProgress();
			return;
		}
		
		// With the tables filled, UpdateLayout computes the first real counts and times for the
		// reloaded list.
		ParseThemaData(_thema.time_info, _thema.theme_data);
		
		UpdateLayout();	
		
		CloseProgress();
	}
	
	
	/************************************** Sub Classes and Utils ********************************************/
	
	class TextBlinkThread extends Thread
	{
		/**
		 * Resets the animation state, then posts what 10 every 50 ms until _isBlinkStarted turns
		 * false; throwables from sending or sleeping are swallowed so the loop keeps going.
		 */
		@Override
		public void run()
		{
			_round = 10;
			_plus = true;
			
			while(_isBlinkStarted)
			{
				try
				{
					Message msg = new Message();
					msg.what = 10;
					_handler.sendMessage(msg);
					
					Thread.sleep(50);
				}
				catch(Throwable e)
				{
				}
			}
		}	
	}
	
    private static char[] hextable = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    
    /**
     * Writes two lowercase hex digits per byte; "+" binds tighter than "&", so (b + 256) & 0xff
     * gives the unsigned value: byte -1 becomes 255, written "ff", and 10 becomes "0a".
     */
    public static String byteArrayToHex(byte[] ba) 
    {
        String s = "";
        for (int j = 0; j < ba.length; j++) 
        {
            int c = ba[j] + 256 & 0xff;
            s = s + hextable[c >> 4 & 0xf] + hextable[c & 0xf];
        }
        return s;
    }
    
    /**
     * Hashes with the named MessageDigest algorithm and returns hex; an unknown algorithm name
     * returns the input unchanged. getBytes uses the platform default charset.
     */
    public static String digest(String s, String method) 
    {
        MessageDigest m;
        try 
        {
            m = MessageDigest.getInstance(method);
        } 
        catch (NoSuchAlgorithmException e) 
        {
            e.printStackTrace();
            return s;
        }
        m.update(s.getBytes(), 0, s.length());
        s = byteArrayToHex(m.digest());
        return s;
    }
    
    // MD5 hash as lowercase hex string
    public static String md5(String s) 
    {
        return digest(s, "MD5");
    }
    
	public String GetKeyValue() 
	{		
		return ""; 
	}
    
	/**
	 * Reads the MediaStore DATA column of the first row for the URI; the finally block closes the
	 * cursor even on the return path. A provider without that column makes getColumnIndexOrThrow
	 * throw IllegalArgumentException to the caller.
	 */
	public String GetRealPathFromURI(Context context, Uri contentUri)
    {
        Cursor cursor = null;
        try 
        { 
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } 
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
		
	
	public static ThemaEditActivity getActivity() {
    	return mActivity;
	}
    
    /**
     * Two MediaStore lookups: the video's _ID by its exact DATA path, then the DATA path of a
     * thumbnail with that VIDEO_ID. An empty result means either lookup found nothing, which makes
     * callers generate a thumbnail.
     */
    public String GetThumbnailPathFromVideo(String path)
    {   
    	String thumb_path = "";
    
    	Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    	String[] projection = {MediaStore.Video.VideoColumns._ID};
    	String selection = MediaStore.Video.VideoColumns.DATA + " =?"; 
    	String[] selectionArgs = {path};
    	
    	Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null); 
    	String vId;
    	if (cursor.moveToFirst())
    	{ 
    	   // this is the id you need
    	   vId = cursor.getString(0); 


    	   Uri uri_thumb = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    	   String[] selectionArgs_thumb = {vId};
    	   String[] projection_thumb = {MediaStore.Video.Thumbnails.DATA};
    	   String selection_thumb = MediaStore.Video.Thumbnails.VIDEO_ID +" = ?";
    	   
    	   Cursor thumbCursor = getContentResolver().query(uri_thumb, projection_thumb, selection_thumb, selectionArgs_thumb, null);
    	   if(thumbCursor.moveToFirst())
    	   {
    	       thumb_path = ""; 
    	       try 
    	       {
    	    	   thumb_path = thumbCursor.getString(0);
    	       }
    	       catch (Exception e)
    	       {
    	    	   e.printStackTrace();
    	       }
    	       
    	       // this is the path to the thumbnail
    	   }
    	   thumbCursor.close();
    	}
    	cursor.close();
    	
    	return thumb_path;
    }
}
