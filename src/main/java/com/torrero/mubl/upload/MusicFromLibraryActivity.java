/*
 * Shows a grid of music categories loaded from a server and passes a track chosen in a follow-up
 * screen back to its caller. onCreate reads the title, artist, alltime and categoryname extras,
 * fills the header, shows progress and sends a GET request. The response handler turns the
 * "categories" array into Musics entries in _musicLists and binds them to the grid through
 * MusicAdapter. Tapping a thumbnail starts MusicSelectActivity for a result; on RESULT_OK,
 * onActivityResult copies the returned extras into a new intent and finishes with RESULT_OK, while
 * the back key finishes with RESULT_CANCELED.
 */
package com.torrero.mubl.upload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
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

public class MusicFromLibraryActivity extends StandardActivity {
	/**
	 * onActivityResult only forwards results that arrive with this request code.
	 */
	private final static int REQUEST_CODE_MUSIC_SELECT = 102;
	
	private ArrayList<Musics> _musicLists = new ArrayList<Musics>();

	private GridView ui_gdvMusicList;
	/**
	 * These start as "", but getStringExtra returns null for an absent extra, so after onCreate
	 * any of them can be null.
	 */
	private String _title = "", _artist = "", _alltime = "", _categoryname = "";
	ImageLoader _imageLoader = MublApplication.getInstance().getImageLoader();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.musiclibrary_activity);
		Intent intent = getIntent();
		_title = intent.getStringExtra("title");
		_artist = intent.getStringExtra("artist");
		_alltime = intent.getStringExtra("alltime");
		_categoryname = intent.getStringExtra("categoryname");
		// Must run after the extras are read, because it writes them into the header TextViews.
		LoadLayout();
		ShowProgress (getString(R.string.str_loading));
		try {
			// The request is asynchronous, so this returns at once; the progress indicator is
			// closed by whichever Volley listener fires.
			LoadData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void ShowData() {
		MusicAdapter m_adapter = new MusicAdapter(_context, _musicLists, R.layout.row_music);
		ui_gdvMusicList.setAdapter(m_adapter);
	}
	private void LoadData() throws JSONException {
		// Emptied first so the list holds only the categories from this response.
		_musicLists.clear();
		String url = "https://media-server.example/api/2.0/music/category?acs=" + Commons.g_acs;
		StringRequest strReq = new StringRequest(Request.Method.GET,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						CloseProgress();
						try {
							JSONObject object = new JSONObject(response);
							JSONArray CategoryArray = null;
							try {
								CategoryArray = object.getJSONArray("categories");
								// An empty array returns before ShowData, so the grid gets no
								// adapter; progress was already closed above.
								if (CategoryArray.length() == 0)
									return;
								for (int si = 0; si < CategoryArray.length(); si++) {
									JSONObject groupObject = CategoryArray
											.getJSONObject(si);
									// A missing name or thumb leaves "" in place, but getInt("id")
									// below is not guarded, so a missing id jumps to the catch at
									// 103 and skips ShowData.
									String name = "";
									try {
										name = groupObject.getString("name");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									String path = "";
									try {
										path = groupObject.getString("thumb");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// The thumb value is appended to the server host, and the
									// joined URL goes through Commons.RemoveSpaceInString before
									// it is stored.
									path = Commons.RemoveSpaceInString("https://media-server.example" + path);

									Musics music = new Musics(groupObject.getInt("id")
											,name
											,path);
									_musicLists.add(music);
								}
								ShowData();
							} catch (JSONException e) {
								e.printStackTrace();
							}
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
		// Add the request to the queue using the Singleton
		MublApplication.getInstance().addToRequestQueue(strReq, url);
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
		ui_gdvMusicList = (GridView) findViewById(R.id.gdv_musiclib_list);
		TextView ui_tv_cancel = (TextView) findViewById(R.id.txv_musiclib_cancel);
		ui_tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView ui_tvTitle = (TextView) findViewById(R.id.tv_mlib_title);
		ui_tvTitle.setText(_title);
		TextView ui_tvArtist = (TextView) findViewById(R.id.tv_mlib_artist_ctgname);
		ui_tvArtist.setText(_artist + " " + _categoryname);
		TextView ui_tvAllTime = (TextView) findViewById(R.id.tv_mlib_alltime);
		ui_tvAllTime.setText(Commons.ConvertDoubleToTime(_alltime));
	}

	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
		switch (nKeyCode) {
			case KeyEvent.KEYCODE_BACK: {
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			}
		}
		// True for back marks the key as handled; every other key is left to the superclass.
		return nKeyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(nKeyCode, event);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_MUSIC_SELECT:
				if (resultCode == RESULT_OK) {
					String title = data.getStringExtra("title");
					String artist = data.getStringExtra("artist");
					String alltime = data.getStringExtra("alltime");
					String categoryname = data.getStringExtra("categoryname");
					String url = data.getStringExtra("url");
					// The id defaults to 0 when the result carries no "id" extra.
					int id = data.getIntExtra("id", 0);
					Intent intent = new Intent();
					intent.putExtra("title", title);
					intent.putExtra("artist", artist);
					intent.putExtra("alltime", alltime);
					intent.putExtra("categoryname", categoryname);
					intent.putExtra("url", url);
					intent.putExtra("id", id);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
		}
	}
	
	/**
	 * Reads the activity's _musicLists directly rather than a copy, so it shows whatever that list
	 * holds when the grid asks for rows.
	 */
	private class MusicAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private ArrayList<Musics> items;
		int resource;
		Holder holder = null;

		public MusicAdapter(Context context, ArrayList<Musics> musicLists,
				int resource) {
			this.items = musicLists;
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
			// A new Holder is built on every call, but for a recycled view it is replaced by the
			// one stored in the view's tag.
			holder = new Holder();
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(resource, null);
				holder.ui_tv_name = (TextView) convertView
						.findViewById(R.id.tv_musiclib_name);
				holder.ui_iv_image = (CornerNetImageView) convertView
						.findViewById(R.id.iv_musiclib_image);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final String name = items.get(position)._name;
			final String path = items.get(position)._path;
			holder.ui_tv_name.setText(name);

			// A 155 by 157 dp thumbnail is converted to pixels for the current screen on each
			// call.
			int width = Commons.GetPixelValueFromDp(_context, 155);
			int height = Commons.GetPixelValueFromDp(_context, 157);
			holder.ui_iv_image.setSize(width, height);
			holder.ui_iv_image.setRound(5);
			holder.ui_iv_image.setImageUrl(path, _imageLoader);
			// The listener is set again on every bind so that a recycled view opens the category
			// at its current position, not the one it first showed.
			holder.ui_iv_image.setOnClickListener(new View.OnClickListener() {
				//Go to MusicSelectActivity
				@Override
				public void onClick(View v) {
					Intent goSelect = new Intent(_context, MusicSelectActivity.class);
					goSelect.putExtra("SelectedID", items.get(position)._id);
					goSelect.putExtra("SelectedName", items.get(position)._name);
					goSelect.putExtra("title", _title);
					goSelect.putExtra("artist", _artist);
					goSelect.putExtra("alltime", _alltime);
					goSelect.putExtra("categoryname", _categoryname);
					goSelect.putExtra("thumbnail", items.get(position)._path);
					// The header extras are passed on with the category id, name and thumbnail;
					// the result comes back through onActivityResult under
					// REQUEST_CODE_MUSIC_SELECT.
					startActivityForResult(goSelect, REQUEST_CODE_MUSIC_SELECT);
				}
			});
			return convertView;
		}

		private class Holder {
			TextView ui_tv_name;
			CornerNetImageView ui_iv_image;
		}
	}
}
