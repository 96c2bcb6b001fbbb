/*
 * Shows one video's title, description and album, lets the user edit them, and saves them to the
 * server. onCreate takes the id from the intent extra "CurAlbumID" and starts a GET through
 * LoadData. parseJSON then fills the fields, and SetLayoutData puts them into the text views, with
 * fallback labels for empty values. Dialogs edit only the text views; the save button copies those
 * views back into _title and _desc and sends a PUT through UpdateSetting. The PUT and the
 * album-move screen both use _mubl_id, which only the loaded response sets, so until the GET
 * succeeds they use 0.
 */
package com.torrero.mubl.myvideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyVideoViewDetailSettingActivity extends StandardActivity
		implements OnClickListener {
	/**
	 * Sent with the move screen's intent and matched again in onActivityResult to pick up the
	 * chosen album name.
	 */
	private final static int REQUEST_CODE_MOVE = 100;

	private TextView ui_txvCurAlbum = null;
	private TextView ui_txvTitle = null;
	private TextView ui_txvDetail = null;

	/**
	 * The id taken from the intent, used only for the GET; later requests use _mubl_id from the
	 * server instead.
	 */
	private int _cur_mublid = 0;
	/**
	 * Filled from the response and passed to the move screen as its current album.
	 */
	private int _album_id = 0;
	private String album_name = "";

	/**
	 * These fields hold the loaded values; the save handler overwrites _title and _desc from the
	 * text views, so at save time the views are the real source.
	 */
	private String _title = "";
	private String _desc = "";
	private int _mubl_id = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the view
		setContentView(R.layout.main_myvideo_view_settingactivity);

		// mark the current page
		Commons.SetMyVideoPageIndex(106);
		// Load Key Value
		_cur_mublid = getIntent().getIntExtra("CurAlbumID", 0);
		// The album name comes from shared state, not from the intent. The intent carries the
		// video's id, under "CurAlbumID".
		album_name = Commons.g_curMyAlbumName;

		// controls
		LoadLayout();

		// Load the data
		ShowProgress(getString(R.string.str_loading));
		try {
			LoadData(_cur_mublid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Init the Activity
		InitActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void InitActivity() {
	}

	/**
	 * Builds the URL from the id and the shared access value, and queues the request on the
	 * application's queue, tagged with the URL. The response string goes to parseJSON.
	 */
	private void LoadData(int mubl_id) throws JSONException {
		String url = "https://home.example/api/2.0/mubl/"
				+ Integer.toString(mubl_id) + "?acs=" + Commons.g_acs;

		StringRequest strReq = new StringRequest(Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String json) {
						try {
							JSONObject response = new JSONObject(json);
							parseJSON(response);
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
	 * Each field is read in its own try, so a bad or null value keeps the field's earlier value
	 * and the other fields are still read. A missing "mubl" object skips to the outer catch, which
	 * closes the progress without touching the layout. Example: {"mubl":{"title":null,"id":7}}
	 * leaves _title as "" and sets _mubl_id to 7, so the title view gets the fallback text.
	 */
	protected void parseJSON(JSONObject response) {
		try {
			JSONObject mubl = response.getJSONObject("mubl");

			try {
				if (!mubl.isNull("title")) {
					_title = mubl.getString("title");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String description = "";
			try {
				if (!mubl.isNull("description")) {
					description = mubl.getString("description");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Unlike _title, _desc is always replaced, with "" when the key is missing or null.
			_desc = description;

			try {
				if (!mubl.isNull("album_id")) {
					_album_id = mubl.getInt("album_id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				if (!mubl.isNull("id")) {
					_mubl_id = mubl.getInt("id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Set the data
			SetLayoutData();
			CloseProgress();
		} catch (JSONException e) {
			CloseProgress();
			e.printStackTrace();
		}
	}

	/**
	 * Each fallback label is written back into its field, so _title or _desc may hold the fallback
	 * text until the save handler strips it.
	 */
	private void SetLayoutData() {
		if (album_name.length() <= 0) {
			album_name = "기본 앨범";
		}

		ui_txvCurAlbum.setText(album_name);
		if (_title.length() <= 0) {
			_title = "제목을 써주세요.";
		}

		ui_txvTitle.setText(_title);
		if (_desc.length() <= 0) {
			_desc = "이야기 없음";
		}

		ui_txvDetail.setText(_desc);
	}

	private void LoadLayout() {
		// cancel
		TextView ui_txvViewSettingCancel = (TextView) findViewById(R.id.txv_myvideosetting_cancel);
		ui_txvViewSettingCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		// save
		TextView ui_txvViewSettingSave = (TextView) findViewById(R.id.txv_myvideosetting_save);
		ui_txvViewSettingSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the views rather than the fields, because the edit dialogs change only the
				// views.
				_title = ui_txvTitle.getText().toString();
				_desc = ui_txvDetail.getText().toString();

				// placeholder texts are not saved
				if (_title.equals("제목을 써주세요.")) {
					_title = "";
				}

				// Two description texts are treated as empty here: the fallback that SetLayoutData
				// puts in and one more fixed text.
				if (_desc.equals("이야기를 써주세요.") || _desc.equals("이야기 없음")) {
					_desc = "";
				}

				ShowProgress(getString(R.string.str_loading));
				try {
					UpdateSetting();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// cur album
		ui_txvCurAlbum = (TextView) findViewById(R.id.txv_myvideosetting_curalbum);
		// title
		ui_txvTitle = (TextView) findViewById(R.id.txv_myvideosetting_title);

		// detail
		ui_txvDetail = (TextView) findViewById(R.id.txv_myvideosetting_detail);
	}

	/**
	 * Sends a PUT to the same path as the GET, with the id from the loaded response. Volley sends
	 * the map from getParams as a form-encoded body for PUT.
	 */
	protected void UpdateSetting() throws JSONException {
		String url = "https://home.example/api/2.0/mubl/"
				+ Integer.toString(_mubl_id) + "?acs=" + Commons.g_acs;

		StringRequest strReq = new StringRequest(Method.PUT, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String json) {
						// The progress is closed first, so it goes away whether or not the reply
						// is accepted.
						CloseProgress();
						try {
							JSONObject response = new JSONObject(json);

							// A JSON reply without "mubl" returns here and keeps the screen open.
							// A reply that is not JSON at all goes to the outer catch and falls
							// through to finishing with RESULT_OK.
							try {
								response.getJSONObject("mubl");
							} catch (JSONException e) {
								e.printStackTrace();
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						setResult(RESULT_OK);
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network or HTTP error the screen stays open, and the values typed
						// in stay in the views.
						CloseProgress();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("title", _title);
				params.put("description", _desc);

				// Get date
				Calendar c = Calendar.getInstance();
				// The pattern gives a four-digit year, a two-digit month and a two-digit day,
				// joined by slashes, in the device's default time zone.
				SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				String formattedDate = df.format(c.getTime());
				params.put("date_publish", formattedDate);

				return params;
			}
		};

		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		}

		// Back returns RESULT_OK just like the cancel button; other keys go on to the system.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Both the album label and the arrow open the move screen.
		switch (v.getId()) {
		case R.id.txv_myvideosetting_curalbum:
			MoveMubl();
			break;
		case R.id.txv_myvideosetting_title:
			GetTitle();
			break;
		case R.id.txv_myvideosetting_detail:
			GetDescription();
			break;
		case R.id.imv_myvideosetting_arrow:
			MoveMubl();
			break;
		}
	}

	/**
	 * Passes the server's video id and album id; the new album name comes back through
	 * onActivityResult under REQUEST_CODE_MOVE.
	 */
	private void MoveMubl() {
		Intent goView = new Intent(_context,
				MyVideoMoveDetailActivity.class);
		goView.putExtra("SelectedID", _mubl_id);
		goView.putExtra("CurAlbumID", _album_id);
		startActivityForResult(goView, REQUEST_CODE_MOVE);
	}
	
	/**
	 * Shows a one-line text dialog. The button set through setNegativeButton copies the input into
	 * the detail view; the field itself changes only when the user saves.
	 */
	private void GetDescription() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("무블");
		builder.setMessage("이야기를 입력해 주세요.");

		// Set up the input
		final EditText _dialoginput = new EditText(_context);
		_dialoginput.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(_dialoginput);

		// Set up the buttons
		builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HideKeyBoard(_dialoginput);
				ui_txvDetail.setText(_dialoginput.getText().toString());
			}
		});

		builder.setPositiveButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HideKeyBoard(_dialoginput);
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Works the same way as GetDescription, but writes the input into the title view.
	 */
	private void GetTitle() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("무블");
		builder.setMessage("제목을 입력해 주세요.");

		// Set up the input
		final EditText _dialoginput = new EditText(_context);
		_dialoginput.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(_dialoginput);

		// Set up the buttons
		builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HideKeyBoard(_dialoginput);
				ui_txvTitle.setText(_dialoginput.getText().toString());
			}
		});

		builder.setPositiveButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HideKeyBoard(_dialoginput);
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Hides the soft keyboard using the dialog input's window token; a null view is skipped.
	 */
	private void HideKeyBoard(EditText ui_text) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (ui_text != null)
			imm.hideSoftInputFromWindow(ui_text.getWindowToken(), 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_MOVE:
			// Only updates the label; _album_id and the album_name field keep their old values,
			// and an empty returned name shows the same default label that SetLayoutData uses.
			if (resultCode == RESULT_OK) {
				String album_name = data.getStringExtra("album_name");
				if (album_name.length() <= 0) {
					ui_txvCurAlbum.setText("기본 앨범");
				} else {
					ui_txvCurAlbum.setText(album_name);
				}
			}
			break;
		}
	}
}
