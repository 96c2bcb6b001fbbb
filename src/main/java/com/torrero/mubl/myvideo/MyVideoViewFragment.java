/*
 * Shows the signed-in user's videos for one album in a grid and lets the user open, retitle or
 * delete each one. Creating the view inflates the layout, wires the grid to an adapter and starts
 * a GET request. The response is parsed into _arrMubls, and UpdateLayout then switches between the
 * grid and the empty-state layout. The adapter holds the same list object as _arrMubls, so every
 * change to that list shows up in the grid once the adapter is notified. A confirmed delete sends
 * a DELETE request and removes the row only after the server echoes the same id.
 */
package com.torrero.mubl.myvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.models.MMubl;
import com.torrero.mubl.utils.CornerNetImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MyVideoViewFragment extends Fragment implements OnClickListener {

	/**
	 * Only REQUEST_CODE_VIEWDETAIL is used to launch an activity here. onFragmentResult treats all
	 * three codes the same way.
	 */
	private final static int REQUEST_CODE_VIEWEDIT = 100;
	private final static int REQUEST_CODE_VIEWDETAIL = 101;
	private final static int REQUEST_CODE_SETTING = 102;

	private View ui_rootView = null;
	private MainActivity _activity = null;

	private GridView ui_gdvAlbumView = null;
	MubleListAdapter m_adapter = null;

	/**
	 * This list is shared with the adapter by reference, so it must be changed in place (clear,
	 * add, remove) and never reassigned.
	 */
	private ArrayList<MMubl> _arrMubls = new ArrayList<MMubl>();

	ImageLoader _imageLoader = MublApplication.getInstance().getImageLoader();

	/**
	 * Android recreates fragments through the public no-argument constructor. In that case
	 * _activity is filled in by onAttach instead.
	 */
	public MyVideoViewFragment() {
	}

	public MyVideoViewFragment(MainActivity activity) {
		_activity = activity;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ui_rootView = inflater.inflate(R.layout.main_myvideo_view_fragment,
				container, false);
		Commons.SetMyVideoPageIndex(102);
		// LoadLayout must run before GetData because ParseJSON ends in UpdateLayout, which uses
		// ui_gdvAlbumView and m_adapter.
		LoadLayout();
		GetData();
		return ui_rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (ui_rootView != null) {
			// Detaches the root view from whatever container still holds it as the view is torn
			// down.
			ViewGroup parent = (ViewGroup) ui_rootView.getParent();
			if (parent != null)
				parent.removeView(ui_rootView);
		}
	}

	/**
	 * Shows the progress indicator. Both listeners in LoadData close it, whether the request
	 * succeeds or fails.
	 */
	public void GetData() {
		_activity.ShowProgress(getString(R.string.str_loading));
		try {
			LoadData();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void LoadData() throws JSONException {
		// All parameters travel in the query string, including the album id taken from the
		// activity.
		String url = "https://api.example" + "/api/2.0/mubl?" + "acs=" + Commons.g_acs
				+ "&platform=android&album_id=" + _activity._myvideo_albumid;

		StringRequest strReq = new StringRequest(Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						_activity.CloseProgress();
						try {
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
			// Volley reads getParams only to build a request body for POST and PUT, so this empty
			// map has no effect on a GET.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}
		};

		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * Builds the same request as LoadData but without album_id, and sends the response through the
	 * same ParseJSON path.
	 */
	private void LoadDataAndShowGyeolJaePage() throws JSONException {
		String url = "https://api.example" + "/api/2.0/mubl?" + "acs=" + Commons.g_acs
				+ "&platform=android";

		StringRequest strReq = new StringRequest(Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						_activity.CloseProgress();
						try {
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
		// Clearing first makes each response replace the list rather than append to it.
		_arrMubls.clear();
		try {
			JSONArray mubls = response.getJSONArray("mubls");
			for (int i = 0; i < mubls.length(); i++) {
				JSONObject obj = mubls.getJSONObject(i);
				String title = "";
				// A null or absent title stays as the empty string, which getView later replaces
				// with a placeholder label.
				try {
					if (!obj.isNull("title"))
						title = obj.getString("title");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				MMubl bufMubl = new MMubl();
				// Every other field is required. If one is missing, getX throws, the outer catch
				// ends the loop, and any items parsed before the bad one stay in the list.
				bufMubl.status = obj.getInt("status");
				bufMubl.image = obj.getString("image");
				bufMubl.avatar = obj.getString("avatar");
				bufMubl.date_publish = obj.getString("date_publish");
				bufMubl.theme_id = obj.getString("theme_id");
				bufMubl.album_id = obj.getString("album_id");
				bufMubl.id = obj.getInt("id");
				bufMubl.title = title;
				bufMubl.username = obj.getString("username");
				bufMubl.confirmed = obj.getInt("confirmed");
				bufMubl.date_added = obj.getString("date_added");
				bufMubl.description = obj.getString("description");
				bufMubl.mubl_pid = obj.getString("mubl_pid");
				bufMubl.user_id = obj.getString("user_id");
				bufMubl.publish = obj.getString("publish");
				bufMubl.comments = obj.getInt("comments");

				_arrMubls.add(bufMubl);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even after a parse failure, so the screen always reflects whatever ended up in the
		// list, including the empty state.
		UpdateLayout();
	}

	private void LoadLayout() {
		ui_gdvAlbumView = (GridView) ui_rootView
				.findViewById(R.id.gdv_myvideoview_list);
		m_adapter = new MubleListAdapter(_activity, _arrMubls,
				R.layout.row_myvideoviewitem);
		ui_gdvAlbumView.setAdapter(m_adapter);

	}

	private void UpdateLayout() {
		LinearLayout ui_lly_empty = (LinearLayout) ui_rootView
				.findViewById(R.id.lly_myvideo_empty);
		// An empty list hides the grid and shows the empty layout. The adapter is notified only
		// when there is something to draw.
		if (_arrMubls.size() == 0) {
			ui_lly_empty.setVisibility(View.VISIBLE);
			ui_gdvAlbumView.setVisibility(View.GONE);
		} else {
			ui_lly_empty.setVisibility(View.GONE);
			ui_gdvAlbumView.setVisibility(View.VISIBLE);
			m_adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onClick(View v) {
	}

	/**
	 * The dialog cannot be dismissed by touching outside it. Only the positive button leads to
	 * DeleteMubl, and the negative button just cancels.
	 */
	private void ShowDeletePop(final int position) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				_activity);
		alertDialogBuilder.setTitle(getString(R.string.app_name));
		alertDialogBuilder
				.setIcon(R.drawable.ic_launcher)
				.setMessage("정말 삭제 하시겠습니까?")
				.setCancelable(false)
				.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id){
								DeleteMubl(position);
							}
						})
				.setNegativeButton("취소",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void DeleteMubl(final int position) {
		// The id is captured now so the response can be matched against the item the user chose.
		final int mId = _arrMubls.get(position).id;
		String url = "https://api.example" + "/api/2.0/mubl/"
				+ Integer.toString(mId) + "?" + "acs=" + Commons.g_acs
				+ "&platform=android";

		StringRequest strReq = new StringRequest(Request.Method.DELETE, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						try {
							JSONObject response = new JSONObject(json)
									.getJSONObject("mubl");
							int id = response.getInt("id");
							// The row at position is removed only when the returned id equals mId.
							// Any other id, a parse error or a network error leaves the list
							// unchanged.
							if (id == mId) {
								_arrMubls.remove(position);
								UpdateLayout();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return null;
			}
		};

		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * Binds each MMubl to a row layout, using a Holder stored in the view's tag so recycled rows
	 * skip the findViewById lookups.
	 */
	@SuppressWarnings("deprecation")
	private class MubleListAdapter extends BaseAdapter {
		Holder holder = null;
		private ArrayList<MMubl> items;
		private LayoutInflater mLayoutInflater;

		int resource;

		public MubleListAdapter(Context context, ArrayList<MMubl> mublList,
				int resource) {
			super();
			items = mublList;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A fresh Holder is created on every call but is replaced by the tagged one when
			// convertView is recycled. The shared holder field only ever points at the row last
			// bound.
			holder = new Holder();

			if (convertView == null) { // inflate the layout

				convertView = mLayoutInflater.inflate(resource, null);
				holder.ui_imvItem = (CornerNetImageView) convertView
						.findViewById(R.id.iv_myvideoview_image);
				holder.ui_txvName = (TextView) convertView
						.findViewById(R.id.txv_myvideoview_name);
				holder.ui_txvDate = (TextView) convertView
						.findViewById(R.id.txv_myvideoview_date);
				holder.ui_flyEdit = (FrameLayout) convertView
						.findViewById(R.id.fly_myvideoview_edit);

				holder.delLyt = (FrameLayout) convertView.findViewById(R.id.lyt_myvideoview_delete);
				holder.mVgTopMargin = (ViewGroup) convertView.findViewById(R.id.vg_top_margin);
				holder.mVgBottomMargin = (ViewGroup) convertView.findViewById(R.id.vg_bottom_margin);
				

				convertView.setTag(holder);

			} else {
				holder = (Holder) convertView.getTag();
			}

			String title = items.get(position).title;
			// An empty title is replaced by a fixed placeholder text for display only. The edit
			// screen still receives the raw empty title.
			if (title.equals(""))
				title = "제목없음";
			String date = items.get(position).date_publish;

			holder.ui_txvName.setText(title);
			holder.ui_txvDate.setText(Commons.ChangeDateFormat(date));
			String thumbpath = Commons.GetImagePathWithSize(
					items.get(position).image, 1);
			// Thumbnails are sized from 334×190 dp converted to pixels for this device, with a
			// corner radius of 5.
			int width = Commons.GetPixelValueFromDp(_activity, 334);
			int height = Commons.GetPixelValueFromDp(_activity, 190);
			holder.ui_imvItem.setSize(width, height);
			holder.ui_imvItem.setRound(5);
			holder.ui_imvItem.setImageUrl(thumbpath, _imageLoader);

			// Listeners are reattached on every bind, so each one refers to the position and item
			// currently shown in a recycled row.
			holder.ui_imvItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent goView = new Intent(_activity,
							MyVideoViewDetailActivity.class);
					goView.putExtra("SelectedID", items.get(position).id);
					// The detail screen is launched through the activity with
					// REQUEST_CODE_VIEWDETAIL. A RESULT_OK handled in onFragmentResult then
					// reloads the list.
					_activity.startActivityForResult(goView,
							REQUEST_CODE_VIEWDETAIL);
				}
			});

			holder.ui_imvItem.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					ShowDeletePop(position);
					// Returning true consumes the long press, so no ordinary click fires after it.
					return true;
				}
			});
			
			holder.delLyt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ShowDeletePop(position);
				}
			});

			holder.ui_flyEdit.setOnClickListener(new OnClickListener() {

				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				public void onClick(View v) {

					Intent goIntent = new Intent(_activity,
							MyVideoEditTitleActivity.class);
					goIntent.putExtra("title", items.get(position).title);
					goIntent.putExtra("mubl_id", items.get(position).id);

					// The edit screen is started with plain startActivity, so it returns no
					// request code and does not trigger a reload through onFragmentResult.
					startActivity(goIntent);
				}
			});

			// The first row shows a top spacer and the last row a bottom spacer. With a single
			// item, position 0 takes the first branch, so only the top spacer appears.
			if (position == 0) {
				holder.mVgTopMargin.setVisibility(View.VISIBLE);
				holder.mVgBottomMargin.setVisibility(View.GONE);
			} else if (position == getCount() - 1) {
				holder.mVgTopMargin.setVisibility(View.GONE);
				holder.mVgBottomMargin.setVisibility(View.VISIBLE);
			} else {
				holder.mVgTopMargin.setVisibility(View.GONE);
				holder.mVgBottomMargin.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class Holder {
			CornerNetImageView ui_imvItem;
			TextView ui_txvName;
			TextView ui_txvDate;
			FrameLayout ui_flyEdit;
			
			FrameLayout delLyt;
			private ViewGroup mVgTopMargin;
			private ViewGroup mVgBottomMargin;

		}
	}

	/**
	 * All three request codes fall through to the same reload, which runs only on RESULT_OK. Any
	 * other code or result is ignored.
	 */
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_VIEWEDIT:
		case REQUEST_CODE_VIEWDETAIL:
		case REQUEST_CODE_SETTING:
			if (resultCode == Activity.RESULT_OK) {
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
}
