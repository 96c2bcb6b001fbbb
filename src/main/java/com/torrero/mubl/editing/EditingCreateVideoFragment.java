/*
 * Lists the videos held in the host activity's _videoList, showing an empty-state panel instead of
 * the list when it has no entries. Each row shows a thumbnail loaded through Volley, either an
 * upload count or a render percentage with a bar sized to match, and a title and description with
 * fixed fallback text. A long press opens a confirmation dialog. Confirming sends a DELETE
 * request; when the response echoes the same id, the project's database row is reset, its entry
 * leaves the upload list and the video list, and the layout is refreshed. While its view exists
 * the fragment is published in Commons.g_editingCreateVideoFragment so other code can refresh it.
 */
package com.torrero.mubl.editing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.models.MCreateVideo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditingCreateVideoFragment extends Fragment implements View.OnClickListener
{
	private View						ui_rootView 			= null;
	/**
	 * Owner of the shared _videoList and _uploadList; set by the constructor and again in
	 * onAttach.
	 */
	private MainActivity 				_activity				= null;
	private ListView					ui_lsvProjects			= null;
	private LinearLayout				ui_llyVideoBg			= null;

	
	
	/**
	 * Wraps _activity._videoList itself, so removals from that list show after
	 * notifyDataSetChanged.
	 */
	EditingCreateVideoAdapter			m_adapter				= null;
	
    ImageLoader 						_imageLoader			= MublApplication.getInstance().getImageLoader();
	
	public EditingCreateVideoFragment()
	{
	}
	
	public EditingCreateVideoFragment(MainActivity activity)
	{
		_activity = activity;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws ClassCastException.
		_activity = (MainActivity) activity;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ui_rootView = inflater.inflate(R.layout.main_editing_createvideo_fragment, container, false); 
		
		// LoadLayout must run first, because UpdateLayout uses ui_llyVideoBg and m_adapter, which
		// it creates.
		LoadLayout();
		UpdateLayout();
		
		Commons.g_editingCreateVideoFragment = this;
		
		return ui_rootView;
	}
	
	@Override
	public void onDestroyView()
	{
	  super.onDestroyView();
	  
	  // Cleared so outside code stops calling into a fragment whose views are gone.
	  Commons.g_editingCreateVideoFragment = null;
	  
	  // Detaches the root view from any parent that still holds it.
	  if (ui_rootView != null) 
	  {
		  ViewGroup parentViewGroup = (ViewGroup) ui_rootView.getParent();
	        if (parentViewGroup != null) {
	        	parentViewGroup.removeView(ui_rootView);
	        }
	    }
	}
	
	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		// Replaces the default activity transition with a fade after every launch from this
		// fragment.
		_activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
		_activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	public void onClick(View v) 
	{
	}
	
	/**
	 * The type argument is ignored; this only rebinds rows and does not toggle the empty panel,
	 * which UpdateLayout does.
	 */
	public void updateListView(int type)
	{

		 m_adapter.notifyDataSetChanged();

	}
	
	private void LoadLayout()
	{				   
      ui_lsvProjects = (ListView)ui_rootView.findViewById(R.id.lsv_createvideo_list);
      
      ui_llyVideoBg  = (LinearLayout)ui_rootView.findViewById(R.id.lly_createvideo_bg);
      
      m_adapter = new EditingCreateVideoAdapter(_activity, _activity._videoList, R.layout.row_createvideo_item);
      ui_lsvProjects.setAdapter(m_adapter);
	}
	
	public void UpdateLayout()
	{	
		LinearLayout ui_lly_empty = (LinearLayout)ui_rootView.findViewById(R.id.lly_myvideo_empty);
		
		// An empty list shows the empty panel and hides the list background; one or more entries
		// do the reverse.
		if (_activity._videoList.size() == 0)
		{
			ui_lly_empty.setVisibility(View.VISIBLE);
			
			ui_llyVideoBg.setVisibility(View.GONE);
		}
		else
		{
			ui_lly_empty.setVisibility(View.GONE);
			
			ui_llyVideoBg.setVisibility(View.VISIBLE);
		}

		m_adapter.notifyDataSetChanged();
		
	}
	
	private class EditingCreateVideoAdapter extends BaseAdapter
	{
		private ArrayList<MCreateVideo>	items;
		private LayoutInflater			mLayoutInflater;
		/**
		 * Row layout id that is inflated for each new row.
		 */
		int resource;
		
		Holder holder = null;
		
		private class Holder 
		{
			NetworkImageView ui_imvThumb;
			TextView ui_txvProgress;
			TextView ui_txvTitle;
			TextView ui_txvContent;
			
			ImageView ui_imvProgress;
		}
		
		/**
		 * Keeps the caller's list reference, so the adapter and the activity see the same entries.
		 */
		public EditingCreateVideoAdapter(Context context, ArrayList<MCreateVideo> mExamItemArrayList, int resource) 
		{
			this.items = mExamItemArrayList;
			this.mLayoutInflater = LayoutInflater.from(context);
			this.resource = resource;
		}
		
		public int getCount()
		{	
			return items.size();	
		}

		@Override
		public Object getItem(int position)
		{		
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Removes by index and rebinds; the index must be valid for the list.
		 */
		public void removeItem(int position)
		{
			items.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{		
			// A fresh Holder is made each call, then either filled from a new row or replaced by
			// the one tagged on a recycled row.
			holder = new Holder();
			if (convertView == null) 
			{
				convertView = mLayoutInflater.inflate(resource, null);
				
				holder.ui_imvThumb = (NetworkImageView)convertView.findViewById(R.id.imv_createvideo_item_thumb);
				holder.ui_txvProgress = (TextView)convertView.findViewById(R.id.txv_createvdieo_item_progress);
				holder.ui_txvTitle = (TextView)convertView.findViewById(R.id.txv_createvdieo_item_title);
				holder.ui_txvContent = (TextView)convertView.findViewById(R.id.txv_createvdieo_item_content);
				holder.ui_imvProgress = (ImageView)convertView.findViewById(R.id.imv_createvideo_item_percent);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder)convertView.getTag();
			}
			
			// Set again on every bind so the listener captures this row's current position.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					ShowDeletePop(position);
					return false;
				}
			});
			
			String thumbpath = "http://home.example" + items.get(position).thumb;
			// The server path is prefixed with the host and passed through
			// Commons.RemoveSpaceInString before the image view loads it.
			thumbpath = Commons.RemoveSpaceInString(thumbpath);
			
			holder.ui_imvThumb.setImageUrl(thumbpath, _imageLoader);
			
			
			// State 2 shows counts instead of a percentage, e.g. uploaded_count 3 and all_count 10
			// give "3/10", and the progress bar is hidden.
			if(items.get(position).state == 2)
			{
				holder.ui_txvProgress.setText(items.get(position).uploaded_count + "/" + items.get(position).all_count);
				
				holder.ui_imvProgress.setVisibility(View.GONE);
				
			}
			else
			{
				holder.ui_txvProgress.setText(items.get(position).render_percent + "%");
				
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)holder.ui_imvProgress.getLayoutParams();
				// The bar width is the 75 dp value scaled by the percentage. If the helper returns
				// 150 px and render_percent is 40, then 150 * 40 / 100 = 60 px. Multiplying before
				// dividing keeps integer precision.
				int width = Commons.GetPixelValueFromDp(_activity, 75);
				width = width * items.get(position).render_percent / 100;
				lParams.width = width;
				holder.ui_imvProgress.setLayoutParams(lParams);
				
				holder.ui_imvProgress.setVisibility(View.VISIBLE);
				
			}
			
			
			// A null or empty title shows fixed fallback text; content below follows the same
			// rule.
			if(items.get(position).title == null)
				holder.ui_txvTitle.setText("제목 없음");
			else if(items.get(position).title.equals(""))
				holder.ui_txvTitle.setText("제목 없음");
			else
				holder.ui_txvTitle.setText(items.get(position).title);
			
			if(items.get(position).content == null)
				holder.ui_txvContent.setText("설명이 없습니다.");
			else if(items.get(position).content.equals(""))
				holder.ui_txvContent.setText("설명이 없습니다.");
			else
				holder.ui_txvContent.setText(items.get(position).content);
			
		
			
			
			return convertView;
		}
		
	}
	
	private void ShowDeletePop(final int position)
	{
		// the id is taken now: the list can change while the dialog is open
		final String mId = _activity._videoList.get(position).mubl_id;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
		alertDialogBuilder.setTitle(getString(R.string.app_name));		
		// Not cancelable, so the dialog closes only through its two buttons.
		alertDialogBuilder
			.setIcon(R.drawable.ic_launcher)
			.setMessage("정말 삭제 하시겠습니까?")
			.setCancelable(false)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id)
				{
					DeleteMubl(mId);
				}
			  })
			.setNegativeButton("취소", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			
			alertDialog.show();
	}
	
	private void DeleteMubl(final String mId)
	{
		
		// The id goes in the path, and the acs token and platform go in the query string.
		String url = "https://home.example/api/2.0/mubl/" + mId + "?acs=" 
                + Commons.g_acs + "&platform=android";
		
        StringRequest strReq = new StringRequest(Request.Method.DELETE,url, new Response.Listener<String>() {
             @Override
             public void onResponse(String response) {
                 		
                 JSONObject object;
                 try {
                         // Expects a "mubl" object with an "id" string; a missing key or bad JSON
                         // throws JSONException, which is printed, and nothing is removed.
                         object = new JSONObject(response);                      
                         JSONObject mubl = object.getJSONObject("mubl");
                         String id = mubl.getString("id");
                         // Local state is changed only when the server echoes the id that was
                         // asked for.
                         if (id != null && id.equals(mId)){
                        	 
                        	 // the list may have changed since the tap: find the video again by its id
                        	 for (int i = 0; i < _activity._videoList.size(); i++)
                        		 if (mId.equals(_activity._videoList.get(i).mubl_id)) {
                        			 removeProjectFromUpdateList(i);
                        			 break;
                        		 }
                        	 
                        	 // Toggles the empty panel if this was the last entry and rebinds the
                        	 // rows.
                        	 UpdateLayout();
                         }
                                                       
                 } catch (JSONException e) {
                         e.printStackTrace();
                 }                                       
             }
         }, new Response.ErrorListener() {
             
                 // On a network or server error nothing changes in the list.
                 @Override
                 public void onErrorResponse(VolleyError arg0) {
                        
                 }
         }) 
         {
             @Override
             protected Map<String, String> getParams(){
                     // No body parameters are sent; everything travels in the URL.
                     return null;
             }

             
     };
     
     // Queued on the app-wide Volley queue, with the URL passed as the second argument.
     MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	
	/**
	 * Resets the project row to state 0 and clears its ids and video date, so the project no
	 * longer counts as a created video.
	 */
	private void updateState(int projectRowId)
	{
		String query = "";
		
		query = "update t_project set " + 
				"f_state='" + "0" + "', " + 
				"f_muble_id='" + "" + "', " + 
				"f_project_id= '" + "" + "', " + 
				"f_video_date='" + "" + "' " + 
				"where ROWID='" + projectRowId + "'";
		
		Commons.g_SqliteDb.execSQL(query);
	}
	
	/**
	 * Reads the ROWID before the video entry is removed, resets the database row, drops the first
	 * matching upload entry, and only then removes the video entry. The position must be valid in
	 * _videoList.
	 */
	private void removeProjectFromUpdateList(int position)
	{
		int projectRowId = _activity._videoList.get(position).ROWID;
		int size = _activity._uploadList.size();
		
		updateState(projectRowId);
		
		for (int i = 0; i < size; i++)
		{
			if (_activity._uploadList.get(i).ROWID == projectRowId)
			{
				// the first entry is the one currently uploading, so stop its connection
				try
				{
					if (i == 0)
					{
						if (_activity.mHttpClient != null)
							_activity.mHttpClient.getConnectionManager().shutdown();
					}
				}
				catch(Exception ex)
				{
					
				}
				
				// The loop must stop here: size was cached before the removal and the later
				// indices have shifted.
				_activity._uploadList.remove(i);
				
				break;
			}
		}
		
		_activity._videoList.remove(position);
	}
	
	
}
