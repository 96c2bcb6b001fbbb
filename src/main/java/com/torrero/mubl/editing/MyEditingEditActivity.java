/*
 * Shows the user's edited videos in a grid where items can be selected and deleted. On create it
 * fetches the theme list and parses it into MThema objects, then fetches the edited-video list and
 * matches each entry's theme_id against those themes to pick a thumbnail. Tapping a thumbnail
 * toggles that item's selection flag and refreshes the selected-count label; the delete button
 * asks for confirmation and sends one DELETE request per selected item. A counter of outstanding
 * deletes, shared by DeleteProc and DeleteDone, triggers a single list reload once every request
 * has answered. Leaving through cancel or back sets Commons.g_refreshDataType to 1 and finishes
 * with RESULT_OK.
 */
package com.torrero.mubl.editing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.models.MThema;
import com.torrero.mubl.utils.CornerNetImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selection state lives on the MyEditingItem objects in _mAlbumLists, so the adapter,
 * GetSelectedCount and DeleteProc all read the same flags.
 */
public class MyEditingEditActivity extends StandardActivity {

	private GridView ui_gdvEditingView= null;
	private TextView ui_txvCount= null;
	/**
	 * The same list object is handed to each new EditingViewAdapter; ParseJSON clears and refills
	 * it before building the adapter.
	 */
	private ArrayList<MyEditingItem> _mAlbumLists= new ArrayList<MyEditingItem>();
	private EditingViewAdapter m_adapter= null;
	/**
	 * Number of delete requests still waiting for a reply; set in DeleteProc and counted down in
	 * DeleteDone.
	 */
	private int _pendingDeletes=0;
	/**
	 * Must be filled before ParseJSON runs, because thumbnails are looked up here by theme id.
	 */
	private ArrayList<MThema> _themaList= new ArrayList<MThema>();
	
	ImageLoader _imageLoader = MublApplication.getInstance().getImageLoader();
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_myvideo_view_editactivity);
        
        // Views are bound before any request starts, since ParseJSON sets the adapter on
        // ui_gdvEditingView when the list arrives.
        this.LoadLayout();
        
		// The dialog is closed as soon as the theme response arrives, before LoadData's request
		// has been answered.
		this.ShowProgress(this.getString(R.string.str_loading));
		this.GetThemaList();        
  	}

	
	/**
	 * Fetches themes; the editor list is requested only from ParseThemeJSON, so a network error or
	 * unparsable reply here closes progress and leaves the grid empty.
	 */
	private void GetThemaList()
	{
    	String extURL = "https://home.clipstudio.example/api/2.0/theme"+"?acs="+Commons.g_acs;
    
        StringRequest strReq = new StringRequest(Method.GET, extURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

            	
            	CloseProgress();
	            JSONObject data;
	            try {
	            	
	            	data = new JSONObject(response);
		    		
	            	ParseThemeJSON(data);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            	CloseProgress();
            }
        });

        MublApplication.getInstance().addToRequestQueue(strReq, extURL);

	}
	
	
	
	/**
	 * Each field is read in its own try block, so a missing or mistyped key leaves that field at
	 * its default and the rest of the theme still parses. If "themes" itself is missing, the outer
	 * catch logs it and LoadData is never called.
	 */
	protected void ParseThemeJSON(JSONObject response){

		_themaList.clear();
		
		try {
			
			JSONArray feedArray = response.getJSONArray("themes");
			// An empty theme array still loads the video list; every item then gets an empty
			// thumbnail path.
			if(feedArray.length()== 0){
				this.LoadData();
				return;
			}
			
			for (int i = 0; i < feedArray.length(); i++) {
				
				JSONObject feedObj = feedArray.getJSONObject(i);

				MThema mThema = new MThema();
				
				
				try{
					mThema.id = feedObj.getInt("id");
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					mThema.theme_name = feedObj.getString("theme_name");
				}catch(Exception e){
					e.printStackTrace();
				}
				
				
				try{
					mThema.description = feedObj.getString("description");
				}catch(Exception e){
					e.printStackTrace();
				}
				
				
				try{
					mThema.thumb = feedObj.getString("thumb");
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					mThema.media = feedObj.getString("media");
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					mThema.date_publish = feedObj.getString("date_publish");
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					mThema.date_expired = feedObj.getString("date_expired");
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					mThema.recommended = feedObj.getInt("recommended");
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					mThema.price1 = feedObj.getInt("price1");
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					mThema.price2 = feedObj.getInt("price2");
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					mThema.status = feedObj.getInt("status");
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					mThema.theme_type = feedObj.getString("theme_type");
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					mThema.id = feedObj.getInt("id");
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					mThema.music_title = feedObj.getString("music_title");
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					mThema.music_artist = feedObj.getString("music_artist");
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					mThema.image_caption = feedObj.getInt("image_caption");
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					mThema.text_title = feedObj.getInt("text_title");
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					mThema.text_description = feedObj.getInt("text_description");
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					mThema.track = feedObj.getString("track");
				}catch(Exception e){
					e.printStackTrace();
				}

				
				_themaList.add(mThema);
			}
			

			// Reached only after every theme has been added, so ParseJSON sees the complete list.
			this.LoadData();
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Used both for the first load and for the reload after deletions; ParseJSON replaces the
	 * grid's adapter with the result.
	 */
	private void LoadData()
	{
		
		
		String extURL = "https://home.clipstudio.example/editor" + "?acs="+Commons.g_acs;
				
		StringRequest strReq = new StringRequest(Method.GET, extURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

            	
            	CloseProgress();
	            JSONObject data;
	            try {
	            	
	            	data = new JSONObject(response);
		    		
	            	ParseJSON(data);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            	CloseProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

        };

        MublApplication.getInstance().addToRequestQueue(strReq, extURL);
	}
	
	/**
	 * Any required key that is missing or of the wrong type throws out of the loop, so setAdapter
	 * is skipped for that reply.
	 */
	protected void ParseJSON(JSONObject response){

		_mAlbumLists.clear();
		
		try {
			
			JSONArray feedArray = response.getJSONArray("mubls");
			for (int i = 0; i < feedArray.length(); i++) {
				
				JSONObject feedObj = feedArray.getJSONObject(i);
				
				// A null or absent title becomes an empty string instead of failing the whole
				// item.
				String _title="";
				try{
					if(!feedObj.isNull("title"))
						_title = feedObj.getString("title");
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				
				String _thumb = "";
				// Linear search where the first match wins; for example theme_id 7 against themes
				// with ids [3, 7] takes the second theme's thumb, and no match leaves _thumb
				// empty.
				for(int j=0; j< _themaList.size(); j++){
					
					if(_themaList.get(j).id ==  feedObj.getInt("theme_id")){
						_thumb = _themaList.get(j).thumb;
						break;
					}
				}
				
				_mAlbumLists.add(new MyEditingItem(
						feedObj.getInt("theme_id"),
						feedObj.getInt("id"), 
						_title,
						feedObj.getInt("status"),
						feedObj.getString("date_added"),
						feedObj.getString("description"),
						feedObj.getString("mubl_pid"),
						feedObj.getInt("user_id"),
						feedObj.getInt("publish"), 
						feedObj.getString("date_publish"),
						_thumb
						));

			}
			
			
			// A fresh adapter is built on every load from the newly built items rather than
			// notifying the old one.
			m_adapter = new EditingViewAdapter(this._context, _mAlbumLists, R.layout.row_myvideoviewedititem);
			ui_gdvEditingView.setAdapter(m_adapter);

		}catch (JSONException e){
			e.printStackTrace();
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
		
		this.ui_gdvEditingView = (GridView)findViewById(R.id.gdv_myvideoviewedit_list);
		this.ui_txvCount = (TextView)findViewById(R.id.txv_myvideoviewedit_count);

		
		TextView ui_txvViewEditCancel = (TextView)findViewById(R.id.txv_myvideoviewedit_cancel);
		ui_txvViewEditCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same exit as the back key in onKeyDown, so both paths leave the same result and
				// refresh flag.
				setResult(RESULT_OK);
				Commons.g_refreshDataType = 1;
				finish();
			}
		});
		
		LinearLayout ui_llyViewEditDuplicate = (LinearLayout)findViewById(R.id.lly_myvideo_duplicate);
		// INVISIBLE hides the option but keeps its space in the bar, unlike GONE.
		ui_llyViewEditDuplicate.setVisibility(View.INVISIBLE);
		
		LinearLayout ui_llyViewEditMove = (LinearLayout)findViewById(R.id.lly_myvideo_move);
		ui_llyViewEditMove.setVisibility(View.INVISIBLE);
		
		LinearLayout ui_llyViewEditDel = (LinearLayout)findViewById(R.id.lly_myvideo_delete);
		ui_llyViewEditDel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				int _cnt =0;
				_cnt = GetSelectedCount();
				
				// With nothing selected the tap does nothing and no dialog appears.
				if(_cnt !=0)
				{
					new AlertDialog.Builder(_context)
				    .setIcon(R.drawable.ic_launcher)
				    .setTitle(getString(R.string.app_name))
				    .setMessage("삭제하시겠습니까?")
				    .setPositiveButton("예", new DialogInterface.OnClickListener() 
				    {
				        public void onClick(DialogInterface dialog, int which) 
				        { 
				        	// Runs only on the positive button; the negative button just
				        	// dismisses.
				        	DeleteProc();
				        }
				    })
				    .setNegativeButton("아니오", null)
				    .show();
				}
			}
		});
		
		FrameLayout ui_flyViewEdit = (FrameLayout)findViewById(R.id.fly_myvideo_viewedit_topbar);
		ui_flyViewEdit.setBackgroundResource(R.drawable.topbar_img_bg_2_1);

		
	}
	
	/**
	 * Counts first, then sends, so _pendingDeletes holds the full total before any request goes
	 * out.
	 */
	private void DeleteProc()
	{
		
		// the list is reloaded once every selected item has answered, deleted or not
		_pendingDeletes = 0;
		for(int k=0; k < _mAlbumLists.size(); k++){

			if(_mAlbumLists.get(k)._isSelect){
				_pendingDeletes++;
			}
		}
		
		
		// Not closed here or in DeleteDone; it stays up through the deletes and the reload until
		// LoadData's callback closes it.
		this.ShowProgress(this.getString(R.string.str_loading));
		for(int k=0; k < _mAlbumLists.size(); k++){
			if(_mAlbumLists.get(k)._isSelect){
				try {
					DeleteMubl(_mAlbumLists.get(k)._id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends one DELETE for the given id; both the success and the error listener call DeleteDone,
	 * so every request lowers the counter exactly once whether or not it worked.
	 */
	private void DeleteMubl(final int mubl_id) throws JSONException
	{

		String extURL = "https://home.clipstudio.example/api/2.0/mubl/"+Integer.toString(mubl_id)+"?acs="+Commons.g_acs;
		StringRequest strReq = new StringRequest(Method.DELETE, extURL, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

	            JSONObject data;
	            try {
	            	
	            	data = new JSONObject(response);
	            	
	            	data = data.getJSONObject("mubl");
	            	
	            	// The id is read only to check the reply's shape; a failure is logged and
	            	// DeleteDone still runs below.
	            	data.getInt("id");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            DeleteDone();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            	DeleteDone();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("acs", Commons.g_acs);
                return params;
            }

        };
     
        MublApplication.getInstance().addToRequestQueue(strReq, extURL);

	}
	
	/**
	 * Pre-decrement then compare: with 3 selected the replies take the counter 3 to 2 to 1 to 0,
	 * and only the third resets the label and reloads.
	 */
	private void DeleteDone()
	{
		if(--_pendingDeletes == 0){
			ui_txvCount.setText("0개 선택됨");
			LoadData();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				
				setResult(RESULT_OK);
				Commons.g_refreshDataType = 1;
				finish();
				break;
		}
		// Back returns true without calling super, so the default back handling does not run on
		// top of finish(); other keys go to super.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	
	
	
	
	/**
	 * Recounts from the model each time rather than keeping a running total.
	 */
	protected void SetSelectedCount() 
	{
		int _cnt =0;
		_cnt = GetSelectedCount();
		ui_txvCount.setText(Integer.toString(_cnt)+ "개 선택됨");
	}
	
	
    /**
     * Scans every item, so the result always matches the current selection flags.
     */
    protected int GetSelectedCount()
    {
    	int _cnt=0;
    	for(int k=0; k <_mAlbumLists.size(); k++){
    		
    		if(_mAlbumLists.get(k)._isSelect)
    			_cnt ++;
    	}

    	return _cnt;
    }

	
	/*
	 * 내 편집영상 목록 Adapter 클래스
	 *  
	 */
	private class EditingViewAdapter extends BaseAdapter{
		
		private LayoutInflater mLayoutInflater = null;
		private ArrayList<MyEditingItem> items = null;
		int resource;
		/**
		 * Reassigned on every getView call; it holds only the row being bound at the moment.
		 */
		Holder holder =null;
		
		public EditingViewAdapter(Context context, ArrayList<MyEditingItem> mExamItemArrayList, int layout){
			this.items = mExamItemArrayList;
			mLayoutInflater = LayoutInflater.from(context);
			resource = layout;
		}


		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// This fresh Holder is replaced by the recycled row's tag when convertView is reused.
			holder = new Holder();
			
			if(convertView == null)
			{
				// New rows get their child views looked up once and cached in the tag; recycled
				// rows skip the lookups.
				convertView =  mLayoutInflater.inflate(resource, null);
				
				holder.ui_imvItem =  (CornerNetImageView)convertView.findViewById(R.id.iv_myvideoview_image);
				holder.ui_txvName =  (TextView)convertView.findViewById(R.id.txv_myvideoview_name);
				holder.ui_txvDate =  (TextView)convertView.findViewById(R.id.txv_myvideoview_date);
				holder.ui_imvCheck = (ImageView)convertView.findViewById(R.id.imv_myvideoviewedit_check);
				holder.ui_imvOpc = (ImageView)convertView.findViewById(R.id.imv_myvideoviewedit_opc);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder)convertView.getTag();
			}
			
			String title = items.get(position)._title;
			String date = items.get(position)._date_added;
			Boolean selection = items.get(position)._isSelect; 
			
			holder.ui_txvName.setText(title);
			holder.ui_txvDate.setText(Commons.ChangeDateFormat(date));
			// The item's relative thumb path is appended to the host and passed through
			// Commons.RemoveSpaceInString before loading.
			String thumbpath = Commons.RemoveSpaceInString("http://home.clipstudio.example" + items.get(position)._thumb);
			// Fixed size of 336 by 190 dp, converted to pixels for this device.
			int width = Commons.GetPixelValueFromDp(_context, 336);
			int height = Commons.GetPixelValueFromDp(_context,190);
			holder.ui_imvItem.setSize(width, height);
			holder.ui_imvItem.setRound(5);
			holder.ui_imvItem.setImageUrl(thumbpath, _imageLoader);
			// The shade and the check mark are always shown or hidden together, following the
			// item's flag.
			if(selection){
				holder.ui_imvOpc.setVisibility(View.VISIBLE);
				holder.ui_imvCheck.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.ui_imvOpc.setVisibility(View.INVISIBLE);
				holder.ui_imvCheck.setVisibility(View.INVISIBLE);
			}
			
			// The listener is set again on every bind so it captures the current position; a
			// recycled row would otherwise toggle the item it showed before.
			holder.ui_imvItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Flips the model flag, redraws every row so the overlays follow it, then
					// refreshes the count label.
					items.get(position).setSelection(!items.get(position)._isSelect);
					m_adapter.notifyDataSetChanged();
					SetSelectedCount();
				}
			});
			
			return convertView;
		}
		
		/**
		 * Caches a row's child views so rebinding a recycled row avoids findViewById.
		 */
		private class Holder
	    {
			CornerNetImageView ui_imvItem;
			TextView ui_txvName;
			TextView ui_txvDate;
			ImageView ui_imvCheck;
			ImageView ui_imvOpc;
	    }

		
	}
	
}
