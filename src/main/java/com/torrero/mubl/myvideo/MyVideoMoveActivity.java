/*
 * Lets the user pick a destination album for a batch of videos and moves each of them there with
 * its own PUT request. onCreate reads the video ids and the current album from the intent, then
 * LoadData fetches the album list and ParseJSON binds it to MyAlbumAdapter. Tapping a row stores
 * _selected_albumid and redraws the list. The move button queues one MoveMubl per id, and the
 * screen finishes with RESULT_OK once _pendingMoves counts down to zero. Creating an album posts
 * its title and then reloads the list, while cancel or back returns RESULT_CANCELED.
 */
package com.torrero.mubl.myvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.common.Dlgs;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.utils.CornerNetImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVideoMoveActivity extends StandardActivity {
	private ListView			ui_livAlbumView				= null;
	private EditText			ui_EdtNewName				= null;

	/**
	 * The adapter keeps this same list object, so clearing or refilling it in ParseJSON changes
	 * what the list shows once the adapter is notified or replaced.
	 */
	private ArrayList<MyAlbums>	_mAlbumLists				= new ArrayList<MyAlbums>();
	private MyAlbumAdapter		m_adapter					= null;

	// for ID list to be moved
	private int[]				_selected_ids				= null;
	/**
	 * Stays 0 until a row is tapped, and whatever it holds is the album_id every MoveMubl request
	 * sends.
	 */
	private int					_selected_albumid			= 0;
	/**
	 * The album the videos are in now, read from the "CurAlbumID" extra (default 0); the adapter
	 * paints that row gray.
	 */
	private int					_cur_albumid				= 0;

	/**
	 * Set by CreateAlbumProc before CreateAlbum runs, because the request's getParams reads it
	 * only when Volley builds the body.
	 */
	private String				_createdAlbumName			= null;

	/**
	 * Number of move requests still waiting for a successful reply; for example, 3 selected ids
	 * start it at 3.
	 */
	private int					_pendingMoves				= 0;

	/**
	 * Shared application image loader, used by rows that show a thumbnail.
	 */
	ImageLoader					_imageLoader				= MublApplication.getInstance().getImageLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_myvideo_move_activity);

		Commons.SetMyVideoPageIndex(104);

		LoadLayout();

		_selected_ids = getIntent().getIntArrayExtra("SelectedID");
		_cur_albumid = getIntent().getIntExtra("CurAlbumID", 0);

		// This progress dialog is closed by LoadData's response or error listener.
		ShowProgress(getString(R.string.str_loading));
		try {
			LoadData();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Sends a GET for the user's albums with the acs token in the query string; getParams returns
	 * an empty map because the request carries everything in the URL. It is called from onCreate
	 * and again after an album is created, so it closes the progress dialog that either path
	 * opened.
	 */
	private void LoadData() throws JSONException {
		String url = "https://api.videoapp.example/api/2.0/album?acs=" + Commons.g_acs;
		StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Closed before parsing, so a reply that is not valid JSON does not leave the
				// dialog on screen.
				CloseProgress();

				JSONObject object = null;
				try {
					object = new JSONObject(response);
					ParseJSON(object);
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

		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * Rebuilds _mAlbumLists from the "albums" array. A non-empty array creates a new adapter,
	 * while an empty one only notifies an existing adapter so it shows the cleared list. A missing
	 * required key throws out of the loop, which leaves only the albums read so far and no new
	 * adapter.
	 */
	protected void ParseJSON(JSONObject response) {
		_mAlbumLists.clear();
		try {
			JSONArray albums_array = response.getJSONArray("albums");

			if (albums_array.length() != 0) {
				for (int i = 0; i < albums_array.length(); i++) {
					JSONObject album_object = albums_array.getJSONObject(i);

					// The thumb key is optional; without it the album keeps an empty thumbnail
					// path, and the adapter does not use that path for albums with zero videos.
					String img_url = "";
					try {
						img_url = album_object.getString("thumb");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					_mAlbumLists.add(new MyAlbums(album_object.getInt("id"), album_object.getInt("user_id"), album_object.getString("date_added"), album_object.getString("title"), album_object.getInt("mubls"), album_object.getInt("public"), album_object.getInt("status"), album_object.getInt("default"), img_url));
				}

				m_adapter = new MyAlbumAdapter(_context, _mAlbumLists, R.layout.row_myvideomoveitem);
				ui_livAlbumView.setAdapter(m_adapter);
			} else if (m_adapter != null)
				m_adapter.notifyDataSetChanged();
		} catch (JSONException e1) {
			e1.printStackTrace();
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

	/**
	 * Uses the name field's window token; the soft keyboard can only be hidden through a window
	 * token from this screen.
	 */
	private void HideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (ui_EdtNewName != null) {
			imm.hideSoftInputFromWindow(ui_EdtNewName.getWindowToken(), 0);
		}
	}

	private void InitActivity() {

	}

	/**
	 * Looks up the list and name field and wires the cancel, move and create controls; it must run
	 * after setContentView, because findViewById searches that layout.
	 */
	private void LoadLayout() {
		ui_livAlbumView = (ListView) findViewById(R.id.liv_myvideomove_list);
		ui_EdtNewName = (EditText) findViewById(R.id.edt_myvideomove_name);

		TextView ui_txvMoveCancel = (TextView) findViewById(R.id.txv_myvideomove_cancel);
		ui_txvMoveCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HideKeyBoard();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		TextView ui_txvMoveMove = (TextView) findViewById(R.id.txv_myvideomove_move);
		ui_txvMoveMove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The counter is set to the full count before any request is queued, and each
				// successful reply lowers it by one; with 3 ids, the third success is the one that
				// finishes the screen.
				_pendingMoves = _selected_ids.length;
				ShowProgress(getString(R.string.str_loading));

				for (int i = 0; i < _selected_ids.length; i++) {
					try {
						MoveMubl(_selected_ids[i], _selected_albumid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		LinearLayout ui_llyMoveCreate = (LinearLayout) findViewById(R.id.lly_myvideomove_create);
		ui_llyMoveCreate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HideKeyBoard();
				// Trimmed first, so "  ab " becomes "ab" and fails the length check.
				CreateAlbumProc(ui_EdtNewName.getText().toString().trim());
			}
		});
	}

	/**
	 * Accepts names of at least 3 characters: "ab" shows the alert dialog, "abc" stores the name
	 * and starts CreateAlbum under a progress dialog.
	 */
	private void CreateAlbumProc(String inputString) {
		if (inputString.length() < 3) {
			Dlgs.simpleDlg(_context, null, "앨범의 이름을 정확히 입력하세요.", "확인");
		} else {
			_createdAlbumName = inputString;
			ShowProgress(getString(R.string.str_loading));
			try {
				CreateAlbum();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * POSTs acs and title as form parameters. On success the reply is only parsed, not read, and
	 * LoadData refreshes the list so the new album appears; LoadData's listener then closes the
	 * progress dialog.
	 */
	private void CreateAlbum() throws JSONException {
		String url = "https://api.videoapp.example/api/2.0/album";
		StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject object = null;
				try {
					object = new JSONObject(response);
					try {
						LoadData();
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

				params.put("acs", Commons.g_acs);
				params.put("title", _createdAlbumName);

				return params;
			}
		};

		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HideKeyBoard();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends one PUT per video with acs in both the query and the body and album_id in the body. A
	 * reply counts as success only if it parses and holds a "mubl" object with an integer "id";
	 * otherwise the exception is caught and _pendingMoves is not lowered.
	 */
	protected void MoveMubl(final int mubl_id, final int album_id) throws JSONException {
		String url = "https://api.videoapp.example/api/2.0/mubl/" + Integer.toString(mubl_id) + "?acs=" + Commons.g_acs;
		StringRequest strReq = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject object = null;
				try {
					object = new JSONObject(response);
					try {
						JSONObject parsedObj = object.getJSONObject("mubl");
						int mubl_id = parsedObj.getInt("id");

						// done once every selected video has moved; a failed move keeps the screen open
						if(--_pendingMoves == 0) {
							CloseProgress();
							setResult(Activity.RESULT_OK);
							finish();
						}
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
				// Only the dialog is closed; _pendingMoves keeps its value.
				CloseProgress();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				params.put("acs", Commons.g_acs);
				params.put("album_id", Integer.toString(album_id));

				return params;
			}
		};

		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * Binds _mAlbumLists rows; getItem and getItemId return fixed values because selection is
	 * handled by each row's own click listener instead of the ListView.
	 */
	private class MyAlbumAdapter extends BaseAdapter {
		private ArrayList<MyAlbums>	items;
		private LayoutInflater		mLayoutInflater;
		int							resource;

		public MyAlbumAdapter(Context _context, ArrayList<MyAlbums> mExamItemArrayList, int resource) {
			items = mExamItemArrayList;
			mLayoutInflater = LayoutInflater.from(_context);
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

		Holder	holder	= null;

		public View getView(final int position, View convertView, final ViewGroup parent) {
			holder = new Holder();

			if (convertView == null) {
				// Inflated without a parent; the holder is stored as the view's tag, and recycled
				// views get their holder back from it.
				convertView = mLayoutInflater.inflate(resource, null);

				holder.ui_imvItem = (CornerNetImageView) convertView.findViewById(R.id.iv_myvideomove_image);
				holder.ui_txvName = (TextView) convertView.findViewById(R.id.txv_myvideomove_name);
				holder.ui_llyItem = (LinearLayout) convertView.findViewById(R.id.lly_myvideomove_item);

				convertView.setTag(holder);
			} else
				holder = (Holder) convertView.getTag();

			String title_str = items.get(position)._title;
			int album_id = items.get(position)._id;
			int albumlists_cnt = items.get(position)._mubls;

			holder.ui_txvName.setText(title_str);

			// Albums with videos load their thumbnail at 40 dp square, converted to pixels for the
			// current screen.
			if (albumlists_cnt != 0) {
				String thumbpath = items.get(position)._thumb;
				thumbpath = Commons.GetImagePathWithSize(thumbpath, 0);
				int widthpx = Commons.GetPixelValueFromDp(_context, 40.0F);
				int heightpx = Commons.GetPixelValueFromDp(_context, 40.0F);
				holder.ui_imvItem.setSize(widthpx, heightpx);
				holder.ui_imvItem.setImageUrl(thumbpath, _imageLoader);
			} else {
				// Clearing the URL keeps a recycled row from showing the thumbnail of an album it
				// displayed earlier.
				holder.ui_imvItem.setImageUrl(null, null);
				// empty albums use one of the consecutive placeholder drawables
				holder.ui_imvItem.setBackgroundResource(items.get(position)._rand + R.drawable.myalbum_cover_1);
			}

			// The current album takes precedence: if the user taps it, _selected_albumid changes
			// but the row stays gray; only another album gets the selected look.
			if (album_id == _cur_albumid) {
				holder.ui_llyItem.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
				holder.ui_txvName.setTextColor(Color.parseColor("#222222"));
			} else if (album_id == _selected_albumid) {
				holder.ui_llyItem.setBackgroundResource(R.drawable.topbar_img_bg_1_1);
				holder.ui_txvName.setTextColor(Color.parseColor("#ffffff"));
			} else {
				holder.ui_llyItem.setBackgroundColor(getResources().getColor(R.color.color_f6f6f6));
				holder.ui_txvName.setTextColor(Color.parseColor("#222222"));
			}

			holder.ui_llyItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Storing the id and redrawing every row moves the highlight off the
					// previously selected album.
					_selected_albumid = items.get(position)._id;
					m_adapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}

		private class Holder {
			CornerNetImageView	ui_imvItem;
			TextView			ui_txvName;
			LinearLayout		ui_llyItem;
		}
	}
}
