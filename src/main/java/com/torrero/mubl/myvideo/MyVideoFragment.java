/*
 * Fragment that lists the user's albums in a grid. onCreateView inflates the layout, wires the
 * create and edit controls in LoadLayout, then GetData shows progress while LoadData fetches the
 * album list with a GET. ParseJSON refills _mAlbumLists from the "albums" array and binds a new
 * MyAlbumAdapter, or shows the empty view when the array is empty or cannot be read. Tapping an
 * album's image goes through DetailAlbum, which either shows a dialog for an album with no videos
 * or records the album and asks MainActivity to switch fragment. Returning from
 * MyVideoEditActivity with RESULT_OK reloads the list.
 */
package com.torrero.mubl.myvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.torrero.mubl.common.Dlgs;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.utils.CornerNetImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVideoFragment extends Fragment implements OnClickListener {
	/**
	 * Matched in onActivityResult to tell a return from the album edit screen apart from other
	 * results.
	 */
	private static final int REQUEST_CODE_EDIT = 100;
	
	private View ui_rootView = null;
	/**
	 * Set by the one-argument constructor or by onAttach; onAttach overwrites it with the
	 * attaching activity.
	 */
	private MainActivity _activity = null;
	
	private GridView ui_gdvAlbum = null;
	
	/**
	 * The same list instance is refilled by ParseJSON, read by the adapter and indexed by grid
	 * position in DetailAlbum.
	 */
	private ArrayList<MyAlbums> _mAlbumLists = new ArrayList<MyAlbums>();
    ImageLoader _imageLoader = MublApplication.getInstance().getImageLoader();

	public MyVideoFragment() {
	}

	public MyVideoFragment(MainActivity activity) {
		_activity = activity;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		_activity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ui_rootView = inflater.inflate(R.layout.main_myvideo_fragment, container, false);
		Commons.SetMyVideoPageIndex(100);
		
		// LoadLayout must run before GetData, because ParseJSON uses ui_gdvAlbum, which LoadLayout
		// assigns.
		LoadLayout();
		
		GetData();
		
		return ui_rootView;
	}
	
	public void GetData() {
		// Progress is shown here and closed by both Volley listeners in LoadData, on success and
		// on error alike.
		_activity.ShowProgress(getString(R.string.str_loading));
		try {
			LoadData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (ui_rootView != null) {
			ViewGroup parent = (ViewGroup) ui_rootView.getParent();
			if (parent != null) {
				// Detaches the root view from its parent so that view no longer has a parent after
				// the fragment's view is destroyed.
				parent.removeView(ui_rootView);
			}
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Applies the fade transition to every activity started through this fragment.
		_activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		_activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void LoadData() throws JSONException {
		String url = "https://home.videoapp.example/api/2.0/album?acs=" + Commons.g_acs;
		StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String json) {
				_activity.CloseProgress();
				try {
					// A body that is not valid JSON is only printed; the grid keeps what it showed
					// before.
					JSONObject response = new JSONObject(json);
					ParseJSON(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				_activity.CloseProgress();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}
		};
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	
	protected void ParseJSON(JSONObject response) {
		// The list is cleared before parsing, so an exception part-way through the loop leaves
		// only the albums read so far while the empty view is shown.
		_mAlbumLists.clear();
		String thumb;

		try {
			JSONArray albums = response.getJSONArray("albums");
			
			if(albums.length() == 0) {
				LinearLayout ui_lly_empty = (LinearLayout) ui_rootView.findViewById(R.id.lly_myvideo_empty);
				ui_lly_empty.setVisibility(View.VISIBLE);
				ui_gdvAlbum.setVisibility(View.GONE);
			} else {
				for (int i = 0; i < albums.length(); i++) {
					JSONObject obj = albums.getJSONObject(i);
					thumb = "";
					// A missing "thumb" leaves it as "" and the album is still added; every other
					// field is required.
					try {
						thumb = obj.getString("thumb");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// getInt and getString throw on a missing or non-numeric field, which aborts
					// the loop and jumps to the outer catch.
					_mAlbumLists.add(new MyAlbums(obj.getInt("id"), obj.getInt("user_id"), obj.getString("date_added"), obj.getString("title"), obj.getInt("mubls"), obj.getInt("public"), obj.getInt("status"), obj.getInt("default"), thumb));
                }
				
				// A new adapter is built on each load but wraps the same _mAlbumLists instance.
				MyAlbumAdapter m_adapter = new MyAlbumAdapter(_activity, _mAlbumLists, R.layout.row_myvideoitem);
				ui_gdvAlbum.setAdapter(m_adapter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			LinearLayout ui_lly_empty = (LinearLayout) ui_rootView.findViewById(R.id.lly_myvideo_empty);
			ui_lly_empty.setVisibility(View.VISIBLE);
			ui_gdvAlbum.setVisibility(View.GONE);
		}
	}

	private void LoadLayout() {
		ImageView ui_imvCreate = (ImageView) ui_rootView.findViewById(R.id.imv_myvideo_create);
		ui_imvCreate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_activity.ChangeFragment(3);
			}
		});
		TextView ui_txvEdit = (TextView) ui_rootView.findViewById(R.id.txv_myvideo_edit);
		ui_txvEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goEdit = new Intent(_activity, MyVideoEditActivity.class);
				// Started for a result so that onActivityResult can reload the albums after
				// editing.
				startActivityForResult(goEdit, REQUEST_CODE_EDIT);
				_activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		ui_gdvAlbum = (GridView)ui_rootView.findViewById(R.id.gdv_myvideo_list);
	}

	@Override
	public void onClick(View v) {
	}
	
	private void DetailAlbum(int position) {
		// For example, an album with _mubls 0 only gets a dialog; one with 3 videos stores its
		// title in Commons and its id on the activity before the fragment switch.
		if(_mAlbumLists.get(position)._mubls == 0) {
			Dlgs.simpleDlg(_activity, null, "등록된 동영상이 없습니다.", "확인");
		} else {
			Commons.g_curMyAlbumName = _mAlbumLists.get(position)._title;
			_activity.SetMyVideoAlbumID(_mAlbumLists.get(position)._id);
			_activity.ChangeFragment(5);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_EDIT:
			// Only RESULT_OK triggers a reload; any other result keeps the current grid.
			if(resultCode == Activity.RESULT_OK) {
				_activity.ShowProgress(getString(R.string.str_loading));
				try {
					LoadData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}
	
	/**
	 * Binds rows straight from the shared list, so getCount always follows that list's current
	 * size.
	 */
	private class MyAlbumAdapter extends BaseAdapter {
		private class Holder{
			CornerNetImageView ui_imvItem;
			ImageView ui_imvItem2;
			ImageView ui_imvBack;
			TextView ui_txvName;
			TextView ui_txvCnt;
		}
        
		private LayoutInflater mLayoutInflater;
		private ArrayList<MyAlbums> items;
		int resource;
		Holder holder = null;

		public MyAlbumAdapter(Context context, ArrayList<MyAlbums> albumList, int resource) {
			items = albumList;
			mLayoutInflater = LayoutInflater.from(context);
			this.resource = resource;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh Holder is created on each call, but on recycled rows it is replaced by the
			// one stored in the view's tag.
			holder = new Holder();

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(resource, null);

				holder.ui_imvItem = (CornerNetImageView) convertView.findViewById(R.id.iv_myvideo_image);
				holder.ui_imvItem2 = (ImageView) convertView.findViewById(R.id.iv_myvideo_image2);
				holder.ui_imvBack = (ImageView) convertView.findViewById(R.id.iv_myvideo_back);
				holder.ui_txvName = (TextView) convertView.findViewById(R.id.txv_myvideo_name);
				holder.ui_txvCnt = (TextView) convertView.findViewById(R.id.txv_myvideo_cnt);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			String title = items.get(position)._title;
			int cnt = items.get(position)._mubls;
			
			holder.ui_txvName.setText(title);
			
			// For example, cnt 4 shows the network thumbnail at 162 by 182 dp converted to pixels
			// with corner value 5 and the text "4"; cnt 0 hides it and shows the placeholder and
			// back images with an empty count.
			if(cnt != 0) {
				holder.ui_imvItem.setVisibility(View.VISIBLE);
				holder.ui_imvItem2.setVisibility(View.INVISIBLE);
				holder.ui_imvBack.setVisibility(View.INVISIBLE);
				holder.ui_txvCnt.setText(Integer.toString(cnt));
				
				String thumbpath = Commons.GetImagePathWithSize(items.get(position)._thumb, 1);
				int width = Commons.GetPixelValueFromDp(_activity, 162.0f);
				int height = Commons.GetPixelValueFromDp(_activity, 182.0f);
				holder.ui_imvItem.setSize(width, height);
				holder.ui_imvItem.setRound(5);
				holder.ui_imvItem.setImageUrl(thumbpath, _imageLoader);
			} else {
				holder.ui_imvItem.setVisibility(View.INVISIBLE);
				holder.ui_imvItem2.setVisibility(View.VISIBLE);
				holder.ui_imvBack.setVisibility(View.VISIBLE);
				holder.ui_txvCnt.setText("");				
				// placeholder drawable picked by the album's random index
				holder.ui_imvItem2.setBackgroundResource(items.get(position)._rand + R.drawable.myalbum_cover_1);
			}
			
			// Listeners are set again on each bind, so a recycled row captures its current
			// position rather than the one it was first built for.
			holder.ui_imvBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailAlbum(position);
				}
			});
			
			holder.ui_imvItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailAlbum(position);
				}
			});
			
			holder.ui_imvItem2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailAlbum(position);
				}
			});

			return convertView;
		}
	}
}
