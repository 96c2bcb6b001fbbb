/*
 * Shows a list of themes requested with free=0, with a strip of category views above it that
 * filter the list. onCreateView inflates and binds the views, then GetCategoryList requests the
 * categories. On success, ParseCategoryJson fills _themaCategoryList, UpdateCategoryView builds
 * one tappable view per category, and GetThemaList(-1) fetches the unfiltered themes. ParseJSON
 * refills _themaList, which the adapter reads directly, and UpdateListView either refreshes the
 * list or shows the no-data frame. Tapping a category calls GetThemaList with its id; tapping a
 * row stores that theme in Commons.g_transObj and opens ThemaDetailActivity.
 */
package com.torrero.mubl.create;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class ChooseThemaPurchaseFragment extends Fragment implements OnClickListener, OnItemClickListener{
	/**
	 * Set by the constructor or by onAttach. It is used for the progress indicator, the layout
	 * inflater, dp-to-pixel conversion and as the Intent context, so it must be non-null before
	 * onCreateView runs.
	 */
	private MainActivity _activity = null;
	public View ui_rootView = null;
	
	private ListView ui_lsvThema = null;
	private ChooseThemaListAdapter _themaAdapter = null;
	private LinearLayout ui_llyCategoryBg = null;
	private FrameLayout ui_flyNoData = null;
	
	/**
	 * Shared image loader from the application object, used by the category thumbnails.
	 */
	ImageLoader _imageLoader = MublApplication.getInstance().getImageLoader();
	/**
	 * Holds the categories from the last successful category response; UpdateCategoryView rebuilds
	 * the strip from it.
	 */
	private ArrayList<MThemaCategory>	_themaCategoryList = new ArrayList<MThemaCategory>();
	/**
	 * This same list object is handed to the adapter in LoadLayout, so ParseJSON clears and
	 * refills it in place. Assigning a new list here would leave the adapter showing the old rows.
	 */
	private ArrayList<MThema>		 	_themaList = new ArrayList<MThema>();
	
	/**
	 * The framework uses this no-argument form when it recreates the fragment; _activity then
	 * comes only from onAttach.
	 */
	public ChooseThemaPurchaseFragment()
	{
	}
	
	public ChooseThemaPurchaseFragment(MainActivity activity)
	{
		_activity = activity;
		ui_rootView = null;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException if the host activity is not a MainActivity.
		_activity = (MainActivity) activity;
	}
	
	/*
	 * Override Functions
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ui_rootView = inflater.inflate(R.layout.main_choose_theama_fragment, container, false);
		// LoadLayout must run before any request is queued, because the response callbacks touch
		// the adapter and the views it binds.
		LoadLayout();
		
		// This progress indicator is closed by a failed category request, or else by the callbacks
		// of the theme-list request that follows the category load.
		_activity.ShowProgress("잠시만 기다려주세요...");
		// The catch only covers exceptions thrown while the request is built and queued; the
		// response itself arrives later on the Volley callbacks.
		try {
			GetCategoryList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ui_rootView;
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Detaches the root view from any parent when the view is torn down. The null check covers
	    // teardown before anything was inflated.
	    if (ui_rootView != null) {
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
		// Every startActivity from this fragment, including the one in onItemClick, gets the
		// fade-in and fade-out transition on the host activity.
		_activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	
	private void LoadLayout()
	{
		ui_lsvThema = (ListView)ui_rootView.findViewById(R.id.lsv_create_chothema);
		
		_themaAdapter = new ChooseThemaListAdapter(_activity, R.layout.row_choosethema_item, _themaList);
		ui_lsvThema.setAdapter(_themaAdapter);
		ui_lsvThema.setOnItemClickListener(this);
		// A transparent selector and a cache color hint of 0 remove the row highlight; a null
		// divider removes the separators between rows.
		ui_lsvThema.setSelector(new ColorDrawable(0));
		ui_lsvThema.setCacheColorHint(0);
		ui_lsvThema.setDivider(null);
		
		
		ui_llyCategoryBg = (LinearLayout)ui_rootView.findViewById(R.id.lly_choosethema_category_bg);
		// Takes the list's place in UpdateListView whenever _themaList is empty.
		ui_flyNoData = (FrameLayout)ui_rootView.findViewById(R.id.fly_create_nothemadata);
	}

	private void UpdateListView()
	{
		// The adapter is notified first, then visibility is swapped. INVISIBLE keeps the layout
		// space of the hidden view.
		_themaAdapter.notifyDataSetChanged();
		if(_themaList.size() == 0)
		{
			ui_lsvThema.setVisibility(View.INVISIBLE);
			ui_flyNoData.setVisibility(View.VISIBLE);
		} else
		{
			ui_lsvThema.setVisibility(View.VISIBLE);
			ui_flyNoData.setVisibility(View.INVISIBLE);
		}
	}
	
	private void UpdateCategoryView()
	{
		// Rebuilds the strip from scratch, so a repeated category load replaces the old views
		// instead of appending to them.
		ui_llyCategoryBg.removeAllViews();
		int count = _themaCategoryList.size();
		for(int i = 0; i < count; i ++)
		{
			// Declared final so the click listener below can capture this category's id.
			final MThemaCategory category = _themaCategoryList.get(i);
			LinearLayout view = (LinearLayout)_activity.getLayoutInflater().inflate(R.layout.layout_category, ui_llyCategoryBg, false);

			CornerNetImageView imvView = (CornerNetImageView)view.findViewById(R.id.imv_category_thumb);
			
			// A thumbnail is loaded only when the path is non-empty. It is drawn as a 75dp square
			// with corner radius 5, and the path is appended to the host base before spaces are
			// removed.
			if(category.thumb.length() > 0)
			{
				int width = Commons.GetPixelValueFromDp(_activity, 75);
				int height = Commons.GetPixelValueFromDp(_activity, 75);
				imvView.setRound(5);
				imvView.setSize(width, height);
				String strImgUrl = "https://api.theme-host.example" + category.thumb;
				strImgUrl = Commons.RemoveSpaceInString(strImgUrl);
				imvView.setImageUrl(strImgUrl, _imageLoader);
			}
			TextView txtView = (TextView)view.findViewById(R.id.txv_category_name);
			txtView.setText(category.name);
			
			// Tapping a category reloads the theme list filtered by it
			view.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					_activity.ShowProgress("잠시만 기다려주세요...");
					try {
						GetThemaList(category.id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			ui_llyCategoryBg.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	/*
	 * Service Functions
	 */
	private void GetCategoryList()
	{
    	// The query carries Commons.g_acs and platform=android.
    	String url = "https://api.theme-host.example/api/2.0/theme/category" + "?acs=" + Commons.g_acs + "&platform=android";
    	
		// Request a string response
		StringRequest strReq = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				try {
					
					JSONObject json = new JSONObject(response);
					ParseCategoryJson(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}, new Response.ErrorListener() {
	
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed category request closes the progress indicator here, because no
				// theme-list request follows it.
				_activity.CloseProgress();
			}
		}
				);
		
		// The URL also serves as the request's tag in the application queue.
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	private void ParseCategoryJson(JSONObject response)
	{
		// Cleared first so that a reload replaces the categories rather than adding to them.
		_themaCategoryList.clear();
	    JSONArray themaArray;
	    try {
	    	themaArray = response.getJSONArray("categories");
	    	
	       	for(int i = 0; i < themaArray.length(); i ++)
	    	{
	    		JSONObject obj = themaArray.getJSONObject(i);
	    		MThemaCategory themaCat = new MThemaCategory();
	    		
	    		// Each field is read in its own try block, so a missing or mistyped key leaves
	    		// that field at its default and the remaining keys are still read.
	    		try {
	    			themaCat.id	= obj.getInt("id");	
	    		} catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    		
	    		try {
	    			themaCat.name = obj.getString("name");
	    		} catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    		
	    		try {
	    			themaCat.thumb = obj.getString("thumb");
	    		} catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    		
	    		_themaCategoryList.add(themaCat);
	    	}

	    	UpdateCategoryView();
			// The unfiltered load runs only after the category strip is built; its callbacks close
			// the progress indicator that onCreateView opened.
			GetThemaList(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	}

	/**
	 * Public entry point for reloading the unfiltered theme list; exceptions thrown while queuing
	 * the request are only printed.
	 */
	public void UpdateWholeThemaList()
	{
		try {
			GetThemaList(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void GetThemaList(int catId)
	{
    	String url = "";
    	// -1 means no category filter. For example, catId 7 inserts "&category=7" between free=0
    	// and the acs parameter.
    	if(catId == -1)
    	{
    		url	= "https://api.theme-host.example/api/2.0/theme" + "?free=0&acs=" + Commons.g_acs + "&platform=android";
    		    	
    	} else
    	{
    		url = "https://api.theme-host.example/api/2.0/theme" + "?free=0&category=" + catId + "&acs=" + Commons.g_acs + "&platform=android";
    	}
		// Request a string response
		StringRequest strReq = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				// The indicator is closed before parsing, so a response that does not parse still
				// leaves it closed.
				_activity.CloseProgress();
				try {
					
					JSONObject json = new JSONObject(response);
					ParseJSON(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}, new Response.ErrorListener() {
	
			@Override
			public void onErrorResponse(VolleyError error) {
				_activity.CloseProgress();
			}
		}
				);
		
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	
	protected void ParseJSON(JSONObject response) {
		// The list is cleared before the "themes" array is read. If that key is missing, the catch
		// still calls UpdateListView, which shows the no-data frame.
		_themaList.clear();
	    JSONArray themaArray;
	    try {
	    	themaArray = response.getJSONArray("themes");
	    	
	       	for(int i = 0; i < themaArray.length(); i ++)
	    	{
	    		JSONObject obj = themaArray.getJSONObject(i);
	    		MThema thema = new MThema();
				try {
					thema.id		= obj.getInt("id");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				try {
					thema.theme_id		= obj.getString("theme_id");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.theme_name= obj.getString("theme_name");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.description = obj.getString("description");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.thumb = obj.getString("thumb");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.media = obj.getString("media");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.date_publish = obj.getString("date_publish");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.date_expired = obj.getString("date_expired");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.recommended = obj.getInt("recommended");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					// The JSON key is "timeinfo" without an underscore.
					thema.time_info = obj.getString("timeinfo");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				try {
					thema.theme_data	= obj.getString("theme_data");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.price1		= obj.getInt("price1");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.price2		= obj.getInt("price2");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.status		= obj.getInt("status");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				
				try {
					thema.theme_type	= obj.getString("theme_type");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.id			= obj.getInt("id");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.music_title	= obj.getString("music_title");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.music_artist	= obj.getString("music_artist");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					// music_limit is read from the key "limit".
					thema.music_limit	= obj.getString("limit");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.image_caption	= obj.getInt("image_caption");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.text_title	= obj.getInt("text_title");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					// When a max_length object is present, its values replace image_caption and
					// text_title read above. For example, a top-level image_caption of 20 with
					// max_length.image_caption 30 yields 30. A failure partway through keeps the
					// fields that were already assigned.
					JSONObject msgMax = obj.getJSONObject("max_length");
					thema.image_caption	= msgMax.getInt("image_caption");
					thema.text_title	= msgMax.getInt("text_title");
					thema.text_description = msgMax.getInt("text_description");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.track	= obj.getString("track");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try {
					thema.locked	= obj.getBoolean("locked");
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
	    		_themaList.add(thema);
	    	}

	    	UpdateListView();
		} catch (Exception e) {
			e.printStackTrace();
			// If an element is not an object, the themes added before it stay in the list and are
			// shown.
			UpdateListView();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long l_position) {
		Intent goIntent = new Intent(_activity, ThemaDetailActivity.class);
		// The chosen theme is passed through the static Commons.g_transObj rather than as an
		// Intent extra, so it is assigned before startActivity. The position indexes _themaList
		// directly.
		Commons.g_transObj = _themaList.get(position);
		startActivity(goIntent);
	}
}
