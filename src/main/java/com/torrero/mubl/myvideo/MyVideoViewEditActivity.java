/*
 * Shows one album's videos in an editable grid, where tapping a thumbnail selects or deselects it.
 * onCreate reads the "AlbumId" extra and LoadData fetches the album with Volley, filling
 * _mAlbumLists, which the activity and adapter share. The count label and the copy, move and
 * delete actions all read the _isSelect flags on that list. Copy and delete send one request per
 * selected video and reload the list afterwards; move passes the selected ids to
 * MyVideoMoveActivity and reloads when it returns RESULT_OK.
 */
package com.torrero.mubl.myvideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.utils.CornerNetImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVideoViewEditActivity extends StandardActivity{

	/**
	 * Matched in onActivityResult to know that MyVideoMoveActivity has returned.
	 */
	private static final int REQUEST_CODE_MOVE = 100;

    private GridView ui_gdvAlbumEditView = null;
    private TextView ui_txvCount = null;
    
    /**
     * Set by DuplicateProc to the id of the last selected video in list order.
     */
    private int _lastMublId = 0;
    /**
     * Number of delete requests still waiting for an answer; DeleteProc sets it and DeleteDone
     * counts it down, reloading the album at zero.
     */
    private int _pendingDeletes = 0;
    
    /**
     * The adapter keeps this same list object, so LoadData clearing and refilling it changes what
     * the grid shows.
     */
    private ArrayList<MyAlbumsItem> _mAlbumLists = new ArrayList<MyAlbumsItem>();
    private MyAlbumViewAdapter m_adapter = null;
    
    ImageLoader _imageLoader = MublApplication.getInstance().getImageLoader();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_myvideo_view_editactivity);
        Commons.SetMyVideoPageIndex(103);
        LoadLayout();
        
        int album_id;
        
        // Closed by LoadData's success or error listener.
        ShowProgress(getString(R.string.str_loading));
        try {
	        // Falls back to 0 when the extra is missing, and that id still goes into the request
	        // URL.
	        album_id = getIntent().getIntExtra("AlbumId", 0);
			LoadData(album_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    private void LoadData(int album_id) throws JSONException {
    	// The list is rebuilt from the response, so the visible count starts again at zero.
    	ui_txvCount.setText("0개 선택됨");
    	    	
    	// The album id goes in the path and Commons.g_acs in the acs query parameter; the
    	// duplicate and delete URLs follow the same pattern.
    	String url = "https://home.videoapp.example/api/2.0/album/" + Integer.toString(album_id) + "?acs=" + Commons.g_acs;
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
    	    @Override
    	    public void onResponse(String json) {
    	    	CloseProgress();
    	    	
    	    	JSONObject response = null;
				try {
					response = new JSONObject(json);
					
	    	    	// The list is cleared only after the body parses as JSON, so a malformed body
	    	    	// leaves the current items in place.
	    	    	_mAlbumLists.clear();
	    	    	
	    	    	try {    	    		
						JSONArray mubls = response.getJSONArray("mubls");
	
						for(int i = 0; i < mubls.length(); i++) {
							JSONObject obj = mubls.getJSONObject(i);
	    	    			
							// Only the title is optional: it stays empty when absent or null. Any
							// other missing field throws, jumps to the catch below and skips the
							// adapter setup for this load.
							String title = "";
							
							try
							{
								if(!obj.isNull("title"))
									title = obj.getString("title");
							}
							catch(JSONException e) {
								e.printStackTrace();
							}
							
	    	    			_mAlbumLists.add(new MyAlbumsItem(
	    	    					obj.getInt("id"),
	    	    					obj.getInt("user_id"),
	    	    					obj.getInt("album_id"),
	    	    					obj.getString("mubl_pid"),
	    	    					obj.getInt("theme_id"),
	    	    					obj.getString("date_added"),
	    	    					obj.getString("date_publish"),
	    	    					title,
	    	    					obj.getString("description"),
	    	    					obj.getInt("comments"),
	    	    					obj.getString("image"),
	    	    					obj.getInt("status")));
	    	    			}
	    	    			
	    	    			// Builds a new adapter on every load, over the same shared list.
	    	    			m_adapter = new MyAlbumViewAdapter(_context, _mAlbumLists, R.layout.row_myvideoviewedititem);
	    	    			ui_gdvAlbumEditView.setAdapter(m_adapter);  /** Grid view 연동 */
	    	    			
	    	    	} catch (JSONException e) {
	    	    			e.printStackTrace();
	    	    	}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
    	    }
    	}, new Response.ErrorListener() {
    	    @Override
    	    public void onErrorResponse(VolleyError error) {
    	    	// On failure only the progress dialog closes, and the grid keeps its previous
    	    	// contents.
    	    	CloseProgress();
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
     * Resume
     */
    protected void onResume(){
    	super.onResume();
    	InitActivity();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();  
    }
    /**
     * 초기화
     */
	private void InitActivity() {
		
	}
	
    /**
     * 레이아웃을 로드한다.
     */
	private void LoadLayout()
	{		
		ui_gdvAlbumEditView = (GridView)findViewById(R.id.gdv_myvideoviewedit_list);
		
	    ui_txvCount = (TextView) findViewById(R.id.txv_myvideoviewedit_count);
	    
	    TextView ui_txvViewEditCancel = (TextView) findViewById(R.id.txv_myvideoviewedit_cancel);
	    ui_txvViewEditCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns RESULT_OK, just as the Back key does in onKeyDown.
				setResult(RESULT_OK);
				finish();
			}
		});  /** 취소 버튼의 OnClick리스너 등록 */
	    
	    LinearLayout	ui_llyViewEditDuplicate = (LinearLayout) findViewById(R.id.lly_myvideo_duplicate);
	    ui_llyViewEditDuplicate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no selection the tap does nothing and no dialog appears.
				if(GetSelectedCount() != 0) {
					new AlertDialog.Builder(_context)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(getString(R.string.app_name))
					.setMessage("복사하시겠습니까?")
					.setPositiveButton("예", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK 버튼 클릭시
							DuplicateProc();
						}
					})
					.setNegativeButton("아니오", null).show();
				}
			}
		});
	    
	    LinearLayout	ui_llyViewEditMove = (LinearLayout) findViewById(R.id.lly_myvideo_move);
	    ui_llyViewEditMove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int cnt = GetSelectedCount();
				
				if(cnt != 0) {
					int moveCnt = 0;
					
					// Sized by the selection count and filled in list order. For example, with
					// five items where 1 and 3 are selected, ids becomes {id of item 1, id of item
					// 3}.
					int[] ids = new int[cnt];
					for(int i = 0; i < _mAlbumLists.size(); i++) {
						if(_mAlbumLists.get(i)._isSelect) {
							ids[moveCnt] = _mAlbumLists.get(i)._id;
							moveCnt++;
						}
					}
					
					Intent goView = new Intent(_context, MyVideoMoveActivity.class);
					goView.putExtra("SelectedID", ids);
					// The list holds at least one item here, since cnt is nonzero, and every item
					// was loaded from the same album.
					goView.putExtra("CurAlbumID", _mAlbumLists.get(0)._album_id);
					startActivityForResult(goView, REQUEST_CODE_MOVE);
				}
			}
		});
	    
	    LinearLayout	ui_llyViewEditDel = (LinearLayout) findViewById(R.id.lly_myvideo_delete);
	    ui_llyViewEditDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(GetSelectedCount() != 0) {
					new AlertDialog.Builder(_context)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(getString(R.string.app_name))
					.setMessage("삭제하시겠습니까?")
					.setPositiveButton("예", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK 버튼 클릭시
							DeleteProc();
						}
					})
					.setNegativeButton("아니오", null).show();
				}
			}
		});  /** 삭제 버튼의 OnClick리스너 등록 */
	}
	
	/**
	 * Sends one duplicate request per selected video. Each response closes the progress dialog and
	 * reloads the album on its own. SetSelectedCount hides the copy button once two or more videos
	 * are selected, so one request is the normal case.
	 */
	private void DuplicateProc() {
		for(int i = 0; i < _mAlbumLists.size(); i++) {
			if(_mAlbumLists.get(i)._isSelect) {
				_lastMublId = _mAlbumLists.get(i)._id;
			}
		}
		
		ShowProgress(getString(R.string.str_loading));
		
		for(int i = 0; i < _mAlbumLists.size(); i++) {
			if(_mAlbumLists.get(i)._isSelect) {
				try {
					DuplicateMubl(_mAlbumLists.get(i)._id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Counts all selections before sending any request, so _pendingDeletes holds the full total
	 * before any answer can count it down. With three videos selected it starts at 3, and the
	 * album reloads after the third answer.
	 */
	private void DeleteProc() {
		_pendingDeletes = 0;
		for(int i = 0; i < _mAlbumLists.size(); i++) {
			if(_mAlbumLists.get(i)._isSelect) {
				_pendingDeletes++;
			}
		}
		
		ShowProgress(getString(R.string.str_loading));
		
		for(int i = 0; i < _mAlbumLists.size(); i++) {
			if(_mAlbumLists.get(i)._isSelect) {
				try {
					DeleteMubl(_mAlbumLists.get(i)._id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void DuplicateMubl(int mubl_id) throws JSONException {
		
		String url = "https://home.videoapp.example/api/2.0/mubl/" + Integer.toString(mubl_id) + "/duplicate?acs=" + Commons.g_acs;

        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
    	    @Override
    	    public void onResponse(String json) {
    	    	CloseProgress();
    	    	
    	    	JSONObject response = null;
				try {
					response = new JSONObject(json);
					// The body is parsed only to check that it is valid JSON. The album reloads
					// only when it is, and that reload does not reopen the progress dialog.
					LoadData(getIntent().getIntExtra("AlbumId", 0));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
    	    }
    	}, new Response.ErrorListener() {
    	    @Override
    	    public void onErrorResponse(VolleyError error) {
    	    	CloseProgress();
    	    }
    	});

    	// Adding request to request queue
    	MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	
	private void DeleteMubl(int mubl_id) throws JSONException {
		
		String url = "https://home.videoapp.example/api/2.0/mubl/" + Integer.toString(mubl_id) + "?acs=" + Commons.g_acs;

        StringRequest strReq = new StringRequest(Request.Method.DELETE, url, new Response.Listener<String>() {
    	    @Override
    	    public void onResponse(String json) {
    	    	
    	    	JSONObject response = null;
				try {
					response = new JSONObject(json);
					
					// Reads mubl.id and discards it; a missing field only logs a trace. DeleteDone
					// runs either way.
					response.getJSONObject("mubl").getInt("id");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				DeleteDone();
    	    }
    	}, new Response.ErrorListener() {
    	    @Override
    	    public void onErrorResponse(VolleyError error) {
    	    	// Failed deletes also count down, so the counter still reaches zero and the album
    	    	// reloads.
    	    	DeleteDone();
    	    }
    	}) {

    	    @Override
    	    protected Map<String, String> getParams() {
    	        Map<String, String> params = new HashMap<String, String>();
    	 
    	        // Sends acs as a parameter too, besides the query string.
    	        params.put("acs", Commons.g_acs);
    	      
    	        return params;
    	    }
    	};

    	// Adding request to request queue
    	MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	
	/**
	 * Reloads the album once every selected video has answered, deleted or not.
	 */
	private void DeleteDone() {
		// Decrements before comparing, so only the last answer triggers the reload. The progress
		// dialog from DeleteProc stays up until that reload's listener closes it.
		if(--_pendingDeletes == 0) {
			try {
				LoadData(getIntent().getIntExtra("AlbumId", 0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 시스템 Key 이벤트 처리
	 * 
	 * @param keyCode
	 *            눌려진 키 코드
	 * @param event
	 *            키 이벤트
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		  	case KeyEvent.KEYCODE_BACK :
		  		// Back returns RESULT_OK and finishes without passing the key to super.
		  		setResult(RESULT_OK);
				finish();
		  		return true;	
		 }	
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * SetSelectedCount
	 */
	protected void SetSelectedCount() {
		// Counts directly from the list flags, so the label always matches the items even after
		// the grid redraws.
		int _cnt = GetSelectedCount();
	    ui_txvCount.setText(Integer.toString(_cnt) + "개 선택됨");
	    
	    LinearLayout	ui_llyViewEditDuplicate = (LinearLayout) findViewById(R.id.lly_myvideo_duplicate);
	    
    	// Hides the copy button at two or more selections, which limits DuplicateProc to a single
    	// video.
    	if(_cnt >= 2) {
    		ui_llyViewEditDuplicate.setVisibility(View.INVISIBLE);
    	}
    	else {
    		ui_llyViewEditDuplicate.setVisibility(View.VISIBLE);
    	}
	}
	
	/**
	 * GetSelectedCount
	 */
	protected int GetSelectedCount() {
		
		int _cnt = 0;
    	
    	for(int i = 0; i < _mAlbumLists.size(); i++) {
    		if(_mAlbumLists.get(i)._isSelect) _cnt++;
    	}
    	
    	return _cnt;
	}
	
	/**
	 * onActivityResult
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the move request is handled; other request codes are ignored.
		switch(requestCode)
		{
			case REQUEST_CODE_MOVE :
				if(resultCode == RESULT_OK) {
				    // Resets the label before reloading, because the reload rebuilds the list from
				    // the response.
				    ui_txvCount.setText("0개 선택됨");
					
					ShowProgress(getString(R.string.str_loading));
					
					try {
						LoadData(getIntent().getIntExtra("AlbumId", 0));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				
				break;
		}		
	}
	
	/**
	 * 그리드 뷰 시스템에 연동하기 위한 Adapter 클래스
	 */
	private class MyAlbumViewAdapter extends BaseAdapter {
		/**
		 * The activity's _mAlbumLists itself, so changes made by LoadData show up through this
		 * adapter.
		 */
		private ArrayList<MyAlbumsItem> items;
		private LayoutInflater mLayoutInflater;	
		/**
		 * Shared by all getView calls and replaced on each one.
		 */
		Holder holder = null;
		int resource;
		
	    private class Holder {
	    	CornerNetImageView ui_imvItem;
		    TextView ui_txvName;
		    TextView ui_txvDate;
		    ImageView ui_imvCheck;
		    ImageView ui_imvOpc;
	    }
	 
		/**
		 * 생성자
		 * 
		 * @param context
		 *            Context 정보
		 * @param mExamItemArrayList
		 *            목록
		 * @param resource
		 *            아이템 레이아웃
		 */
		public MyAlbumViewAdapter(Context context, ArrayList<MyAlbumsItem> mExamItemArrayList, int resource) {
			items = mExamItemArrayList;
		    mLayoutInflater = LayoutInflater.from(context);
		    this.resource = resource;
		}
		/**
		 * 아이템 개수를 반환
		 * 
		 * @return 아이템 개수
		 */
		public int getCount() {
		    return items.size();
		}
		
		/**
		 * 아이템을 반환
		 * 
		 * @return 아이템
		 */
		public Object getItem(int arg0) {
		    // The grid gets nothing back here; getView reads the rows straight from items.
		    return null;
		}
		
		/**
		 * 아이템 ID를 반환
		 * 
		 * @return 아이템 ID
		 */
		public long getItemId(int arg0) {
		    // Every row reports the same id, 0.
		    return 0;
		}
		
		/**
		 * 각 아이템에 대한 처리 
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
		    // A new Holder is made on every call. When a recycled view comes in, the tagged holder
		    // replaces it.
		    holder = new Holder();
		    
		    // convertView가 null일 경우 최초 생성시에만 초기화를 해준다.
		    // 화면을 스크롤 할때 호출되는 getView를 최적화하는 작업이다.
		    if (convertView == null) {
		        // Inflating and looking up the child views happens only for new rows; recycled
		        // rows reuse the holder stored in their tag.
		        convertView = mLayoutInflater.inflate(resource, null);
		        holder.ui_imvItem = (CornerNetImageView)convertView.findViewById(R.id.iv_myvideoview_image);
		        holder.ui_txvName = (TextView)convertView.findViewById(R.id.txv_myvideoview_name);
		        holder.ui_txvDate = (TextView)convertView.findViewById(R.id.txv_myvideoview_date);
		        holder.ui_imvCheck = (ImageView)convertView.findViewById(R.id.imv_myvideoviewedit_check);
		        holder.ui_imvOpc = (ImageView)convertView.findViewById(R.id.imv_myvideoviewedit_opc);
		        
		        convertView.setTag(holder);
		    } else {
		        holder = (Holder)convertView.getTag();
		    }   
		    
	        String title =  items.get(position)._title;
	        String date = items.get(position)._date_added;
	        Boolean selection = items.get(position)._isSelect;
	        
	        holder.ui_txvName.setText(title);
	        holder.ui_txvDate.setText(Commons.ChangeDateFormat(date));
	        String thumbpath = Commons.GetImagePathWithSize(items.get(position)._imagePath, 1);

	        // The thumbnail is 336 by 190 dp, converted to pixels for this device before sizing
	        // the image view.
	        int width = Commons.GetPixelValueFromDp(_context, 336);
	        int height = Commons.GetPixelValueFromDp(_context, 190);

	        holder.ui_imvItem.setSize(width, height);
	        holder.ui_imvItem.setRound(5);
	        holder.ui_imvItem.setImageUrl(thumbpath, _imageLoader);
	        
	        // The overlay and check mark show only on selected items.
	        if(selection) {
		        holder.ui_imvOpc.setVisibility(View.VISIBLE);
		        holder.ui_imvCheck.setVisibility(View.VISIBLE);
	        }
	        else {
	        	holder.ui_imvOpc.setVisibility(View.INVISIBLE);
	        	holder.ui_imvCheck.setVisibility(View.INVISIBLE);
	        }
	        
	        // The listener is attached again on every bind so that it captures the current
	        // position. Tapping flips that item's flag, redraws the whole grid and refreshes the
	        // count and the copy button.
	        holder.ui_imvItem.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					items.get(position).setSelection(!items.get(position)._isSelect);
					m_adapter.notifyDataSetChanged();
					SetSelectedCount();
				}
			});
	 
		    return convertView;
		}
	}
}
