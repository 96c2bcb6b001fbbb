/*
 * Shows free themes as a list under a row of category tiles, fetched from the content server with
 * Volley. onCreateView binds the views, shows a progress dialog and calls GetCategoryList. That
 * response fills _themaCategoryList, rebuilds the tiles and then requests the whole theme list
 * with category -1. A tile tap or UpdateWholeThemaList calls GetThemaList again, and ParseJSON
 * refills _themaList, which backs the adapter. Tapping an unlocked row hands its MThema to
 * ThemaDetailActivity through Commons.g_transObj.
 */
package com.torrero.mubl.create;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.models.MThema;
import com.torrero.mubl.models.MThemaCategory;
import com.torrero.mubl.utils.CornerNetImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseThemaFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private MainActivity				_activity				= null;
	public View 						ui_rootView				= null;
	private ListView 					ui_lsvThema				= null;
	private ChooseThemaListAdapter 		_themaAdapter			= null;
	private LinearLayout 				ui_llyCategoryBg		= null;
	private FrameLayout					ui_flyNoData 			= null;
	
	/**
	 * Shared Volley image loader, used here for the category thumbnails.
	 */
	ImageLoader 						_imageLoader 			= MublApplication.getInstance().getImageLoader();
	private ArrayList<MThemaCategory> 	_themaCategoryList		= new ArrayList<MThemaCategory>();
	/**
	 * This is the same list object handed to the adapter in LoadLayout. It is cleared and refilled
	 * in place rather than replaced, so the adapter keeps seeing current data.
	 */
	private ArrayList<MThema> 			_themaList				= new ArrayList<MThema>();
	
	/**
	 * Every activity launched from this fragment gets the fade animation pair, applied right after
	 * the start call.
	 */
	@Override
	public void startActivity(Intent intent) 
	{
		super.startActivity(intent);
		_activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	public ChooseThemaFragment() 
	{
	}
	
	public ChooseThemaFragment(MainActivity activity) 
	{
		super();
		
		_activity = activity;
		ui_rootView = null;
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		_activity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		ui_rootView = inflater.inflate(R.layout.main_choose_theama_fragment, container, false);

		LoadLayout();
		
		// The progress dialog stays up across both requests. The category response does not close
		// it; it closes when the theme-list request answers or when either request fails.
		_activity.ShowProgress("\uc7a0\uc2dc\ub9cc \uae30\ub2e4\ub824\uc8fc\uc138\uc694...");
        try {
			GetCategoryList();
		} 
        catch (Exception e) {
			
			e.printStackTrace();
		}

		return ui_rootView;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();

		if (ui_rootView != null) 
		{
			ViewGroup parentViewGroup = (ViewGroup) ui_rootView.getParent();
			
			if (parentViewGroup != null) 
			{
				parentViewGroup.removeView(ui_rootView);
			}
		}
	}

	/****************************************************************************************************/
	/**************************************** Load Layout ***********************************************/
	private void LoadLayout()
	{
		ui_lsvThema = (ListView)ui_rootView.findViewById(R.id.lsv_create_chothema);
		_themaAdapter = new ChooseThemaListAdapter(_activity, R.layout.row_choosethema_item, _themaList);
		ui_lsvThema.setAdapter(_themaAdapter);
		ui_lsvThema.setOnItemClickListener(this);
		// A transparent selector and no divider mean rows show no press highlight and no
		// separators.
		ui_lsvThema.setSelector(new ColorDrawable(0));
		ui_lsvThema.setCacheColorHint(Color.TRANSPARENT);
		ui_lsvThema.setDivider(null);
		ui_llyCategoryBg = (LinearLayout)ui_rootView.findViewById(R.id.lly_choosethema_category_bg);
	
		ui_flyNoData = (FrameLayout)ui_rootView.findViewById(R.id.fly_create_nothemadata);
	}

	/**************************************************************************/
	/***************************** Click Event ********************************/
	@Override
	public void onClick(View v) 
	{
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long l_position)
	{
		// Locked themes ignore taps. The position indexes _themaList directly because the adapter
		// is backed by that list.
		if(_themaList.get(position).locked == true)
			return;
		
		Intent goIntent = new Intent(_activity,ThemaDetailActivity.class);
		// The chosen theme is passed through a static field rather than the intent, so
		// ThemaDetailActivity reads it from Commons.g_transObj.
		Commons.g_transObj = _themaList.get(position);
		startActivity(goIntent);
	}
	
	/**************************************************************************/
	/******************************** Update ListView *************************/
	private void UpdateListView()
	{
		_themaAdapter.notifyDataSetChanged();
		
		// An empty list hides the ListView and shows the no-data frame. Otherwise the reverse
		// happens and the list scrolls back to its first row.
		if(_themaList.size()==0)
		{
			ui_lsvThema.setVisibility(View.INVISIBLE);
			ui_flyNoData.setVisibility(View.VISIBLE);
		}
		else
		{
			ui_lsvThema.setVisibility(View.VISIBLE);
			ui_flyNoData.setVisibility(View.INVISIBLE);
			
			ui_lsvThema.setSelection(0);
		}
	}

	/**************************************************************************/
	/******************************** Category List ***************************/
	private void UpdateCategoryView()
	{
		// The tiles are rebuilt from scratch on each call, one per category, in list order.
		ui_llyCategoryBg.removeAllViews();
		
		int count = _themaCategoryList.size();
		for(int i=0; i < count; i++)
		{
			// Declared final so the click listener below captures this tile's category id.
			final MThemaCategory category = _themaCategoryList.get(i);
			
			LinearLayout view = (LinearLayout) _activity.getLayoutInflater().inflate(R.layout.layout_category, ui_llyCategoryBg, false);
			
			CornerNetImageView imvView = (CornerNetImageView) view.findViewById(R.id.imv_category_thumb);
			// The thumbnail loads only when its path is non-empty. The path is prefixed with the
			// content host, stripped of spaces and drawn at 75dp square with rounding 5.
			if(category.thumb.length() > 0)
			{
				int width = Commons.GetPixelValueFromDp(_activity, 75);
				int height = Commons.GetPixelValueFromDp(_activity, 75);
				imvView.setRound(5);
				imvView.setSize(width, height);
				String strImgUrl = "http://content.example" + category.thumb;
				strImgUrl = Commons.RemoveSpaceInString(strImgUrl);
				imvView.setImageUrl(strImgUrl, _imageLoader);
			}
			
			TextView txtView = (TextView) view.findViewById(R.id.txv_category_name);
			txtView.setText(category.name);
			
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Each tile tap shows the progress dialog and requests only that category's
					// themes.
					_activity.ShowProgress("\uc7a0\uc2dc\ub9cc \uae30\ub2e4\ub824\uc8fc\uc138\uc694...");
					try {
						GetThemaList(category.id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			ui_llyCategoryBg.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	
	private void GetCategoryList()
	{
		// Commons.g_acs is appended to every request, and the URL also serves as the request-queue
		// tag.
		String url = "https://content.example/api/2.0/theme/category?acs="+Commons.g_acs+"&platform=android";
		StringRequest strReq = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() 
		{
			@Override
			public void onResponse(String response) 
			{
				try 
				{
					JSONObject jsonObj = new JSONObject(response);
					ParseCategoryJson(jsonObj);
				} 

				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}, 
		new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				// On failure only the progress dialog closes; the tiles keep their previous
				// content.
				_activity.CloseProgress();
			}
		});

		// Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	
	private void ParseCategoryJson(JSONObject jsonObj)
	{
		// Each field is read in its own try, so a missing or mistyped key leaves that field at its
		// default while the category is still added. If "categories" itself is missing, the method
		// returns before the tiles are drawn or themes are requested.
		_themaCategoryList.clear();
		try
		{
			JSONArray jsonArray = jsonObj.getJSONArray("categories");
			for(int i=0; i < jsonArray.length(); i++)
			{
				JSONObject dic = jsonArray.getJSONObject(i);
				
				MThemaCategory themaCat = new MThemaCategory();

				try {
					themaCat.id = dic.getInt("id");
				} 
					catch (Exception e) {
					e.printStackTrace();
				}
	
				try {
					themaCat.name = dic.getString("name");
				} 
					catch (Exception e) {
						e.printStackTrace();
				}
	
				try {
					themaCat.thumb = dic.getString("thumb");
				} 
					catch (Exception e) {
						e.printStackTrace();
				}
					_themaCategoryList.add(themaCat);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		UpdateCategoryView();
		try {
			// -1 requests the whole free list rather than one category.
			GetThemaList(-1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	
	}
	
	/**
	 * Reloads the full list without showing progress; ChooseThemaBgFragment calls it when the free
	 * tab is tapped again.
	 */
	public void UpdateWholeThemaList()
	{
		try {
			GetThemaList(-1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}
	/**************************************************************************/
	/******************************** Categoryed Thema List *******************/
	private void GetThemaList(int catId)
	{
		// Example: catId 7 adds "&category=7", while -1 leaves the category parameter out. Both
		// URLs include free=1.
		String url = "";
		
		// catId = -1 means whole list
		if(catId == -1)
			url = "https://content.example/api/2.0/theme?free=1&acs="+Commons.g_acs+"&platform=android";
		else
			url = "https://content.example/api/2.0/theme?free=1&category="+catId+"&acs="+Commons.g_acs+"&platform=android";
			
		StringRequest strReq = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() 
		{
			@Override
			public void onResponse(String response) 
			{
				// The progress dialog closes before parsing, so a parse error still clears it.
				_activity.CloseProgress();
				try 
				{
					JSONObject jsonObj = new JSONObject(response);
					ParseJSON(jsonObj);
				} 

				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}, 
		new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				_activity.CloseProgress();
			}
		});

		// Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	
	protected void ParseJSON(JSONObject jsonObj)
	{
		// The list is cleared before parsing, so a malformed response leaves it empty or partly
		// filled. UpdateListView runs on both the error path and the normal path.
		_themaList.clear();
		try
		{
			JSONArray jsonArray = jsonObj.getJSONArray("themes");
			for(int i=0; i < jsonArray.length(); i++)
			{
				JSONObject dic = jsonArray.getJSONObject(i);
				
				MThema packageObj = new MThema();

				try 
				{
					packageObj.id = dic.getInt("id");
				} 
					catch (Exception e) 
				{
					e.printStackTrace();
				}
	
				try 
				{
					packageObj.theme_id = dic.getString("theme_id");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.theme_name = dic.getString("theme_name");
				} 
						catch (Exception e)
				{
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.description = dic.getString("description");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.thumb = dic.getString("thumb");
				} 
				catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.media = dic.getString("media");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.date_publish = dic.getString("date_publish");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.date_expired = dic.getString("date_expired");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.recommended = dic.getInt("recommended");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.time_info = dic.getString("timeinfo");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.theme_data = dic.getString("theme_data");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.price1 = dic.getInt("price1");
				} 
				catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.price2 = dic.getInt("price2");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.status = dic.getInt("status");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.theme_type = dic.getString("theme_type");
				} 
					catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.id = dic.getInt("id");
				}
				catch (Exception e){
					e.printStackTrace();
				}

				try 
				{
					packageObj.music_title = dic.getString("music_title");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.music_artist = dic.getString("music_artist");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try 
				{
					// The JSON key "limit" fills music_limit.
					packageObj.music_limit = dic.getString("limit");
				} 
						catch (Exception e){
					e.printStackTrace();
				}
				
				try {
					// The three length limits come from a nested max_length object. If a key
					// inside it is missing, the limits read before that key keep their values and
					// the rest stay at defaults.
					JSONObject obj = dic.getJSONObject("max_length");
					packageObj.image_caption = obj.getInt("image_caption");
					packageObj.text_title = obj.getInt("text_title");
					packageObj.text_description = obj.getInt("text_description");
				} 
					catch (Exception e)
				{
					e.printStackTrace();
				}
				
				try 
				{
					packageObj.track = dic.getString("track");
				} 
					catch (Exception e){
					e.printStackTrace();
				}
				// locked info
				try 
				{
					// locked is what onItemClick checks to block opening the detail screen.
					packageObj.locked = dic.getBoolean("locked");
				} 
						catch (Exception e){
					e.printStackTrace();
				}

				_themaList.add(packageObj);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			UpdateListView();
			return;
		}

		UpdateListView();
	}
}
