/*
 * Lets the user manage their albums in a grid: it fetches the album list from the album API, shows
 * only albums whose default flag is 0, and lets a tap on a cell toggle its selection, plus rename,
 * create and bulk delete. A change that the server answers with valid JSON, and every finished
 * delete batch, ends by calling LoadData again, which rebuilds _mAlbumLists and closes the
 * progress dialog the change opened. The adapter holds the same list object as the activity, so
 * the selection flags set by CheckAlbum are what the adapter draws, what GetSelectedCount counts
 * and what DeleteProc1 deletes. LoadLayout has to run before LoadData because the load writes to
 * the count label and grid it looks up.
 */
package com.torrero.mubl.myvideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVideoEditActivity extends StandardActivity {


	private GridView ui_gdvAlbumEdit = null;

	/**
	 * This list is passed by reference to every adapter and is cleared and refilled in place by
	 * LoadData, so the adapter never holds a separate copy.
	 */
	private ArrayList<MyAlbums> _mAlbumLists = new ArrayList<MyAlbums>();

	/**
	 * Stays null until a load returns at least one album; cells exist only after that, so
	 * CheckAlbum can call notifyDataSetChanged on it.
	 */
	private MyAlbumEditAdapter m_adapter = null;

	ImageLoader _imageLoader = MublApplication.getInstance().getImageLoader();
	private TextView ui_txvCount = null;
	/**
	 * Kept in a field because CreateAlbum's getParams reads it later, when Volley builds the POST
	 * body, not when the request object is created.
	 */
	private String _createdAlbumName = null;

	/**
	 * Counts delete requests still awaiting an answer; DeleteProc1 sets it and each DeleteDone
	 * call lowers it by one.
	 */
	private int _pendingDeletes = 0;

	/**
	 * Adapter for the album grid
	 */
	private class MyAlbumEditAdapter extends BaseAdapter {
		/**
		 * Shared by all cells and overwritten on each getView call, so it only ever refers to the
		 * cell being bound right now.
		 */
		Holder holder = null;
			
		private ArrayList<MyAlbums> items;
		private LayoutInflater mLayoutInflater;
		int resource;

		/*
		 * Constructor.
		 */
		public MyAlbumEditAdapter(Context context, ArrayList<MyAlbums> mExamItemArrayList,
				int resource) {
			items = mExamItemArrayList;
			mLayoutInflater = LayoutInflater.from(context);
			this.resource = resource;
		}

		/*
		 * Get the data count for the grid
		 */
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

		/*
		 * Layout each cell in the grid
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh Holder is only kept for newly inflated views; for a recycled view it is
			// replaced by the Holder stored in the view's tag.
			holder = new Holder();
			
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(resource, null);
				
				holder.ui_imvItem = (CornerNetImageView) convertView.findViewById(R.id.iv_myvideoedit_image);
				holder.ui_imvItem2 = (ImageView) convertView.findViewById(R.id.iv_myvideoedit_image2);
				holder.ui_imvBack = (ImageView) convertView.findViewById(R.id.iv_myvideoedit_back);
				holder.ui_txvName = (TextView) convertView.findViewById(R.id.txv_myvideoedit_name);
				holder.ui_imvCheck = (ImageView) convertView.findViewById(R.id.iv_myvideoedit_check);
				holder.ui_imvRename = (ImageView) convertView.findViewById(R.id.imv_myvideoedit_rename);
				holder.ui_imvOpc = (ImageView) convertView.findViewById(R.id.imv_myvideoedit_opc);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}

			String title = items.get(position)._title;
			int cnt = items.get(position)._mubls;
			Boolean selection = items.get(position)._isSelect;
			
			holder.ui_txvName.setText(title);
			
			// An album with videos shows its server thumbnail; an empty one hides it and shows a
			// placeholder cover and the back image instead.
			if (cnt != 0) {
				holder.ui_imvItem.setVisibility(View.VISIBLE);
				holder.ui_imvItem2.setVisibility(View.INVISIBLE);
				holder.ui_imvBack.setVisibility(View.INVISIBLE);
				
				String thumbpath = Commons.GetImagePathWithSize(items.get(position)._thumb, 1);
				
				// Converts 162 by 182 dp to pixels for the device density so the rounded thumbnail
				// fills a fixed-size cell.
				int width = Commons.GetPixelValueFromDp(_context, 162);
				int height = Commons.GetPixelValueFromDp(_context, 182);

				holder.ui_imvItem.setSize(width, height);
				holder.ui_imvItem.setRound(5);
				holder.ui_imvItem.setImageUrl(thumbpath, _imageLoader);
			}else {
				holder.ui_imvItem.setVisibility(View.INVISIBLE);
				holder.ui_imvItem2.setVisibility(View.VISIBLE);
				holder.ui_imvBack.setVisibility(View.VISIBLE);
				holder.ui_imvItem.setBackgroundColor(Color.WHITE);
				// one of three consecutive drawable resources, picked by _rand
				holder.ui_imvItem2.setBackgroundResource(R.drawable.myalbum_cover_1+items.get(position)._rand);
			}
			// Selected cells show a translucent overlay and a check mark; both are set either way
			// because recycled views keep the previous cell's visibility.
			if( selection ) {
				holder.ui_imvOpc.setVisibility(View.VISIBLE);// 반투명 변경
				holder.ui_imvCheck.setVisibility(View.VISIBLE);
			}else{
				holder.ui_imvOpc.setVisibility(View.INVISIBLE);
				holder.ui_imvCheck.setVisibility(View.INVISIBLE);
			}
			
			// Listeners are set again on every bind so that they capture the current position
			// rather than the one from when a recycled view was first used; the three image views
			// all toggle the same album.
			holder.ui_imvBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckAlbum(position);
				}
			});
			holder.ui_imvItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckAlbum(position);
				}
			});
			holder.ui_imvItem2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckAlbum(position);					
				}
			});
			// The confirming button is set as the negative button and the cancel button as the
			// positive one, so the button labels, not the Android button roles, decide what each
			// does.
			holder.ui_imvRename.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle("앨범이름");
					builder.setMessage("앨범 이름을 변경 할수 있습니다. 3글자 이상 입력해 주세요");

					final EditText _dialoginput = new EditText(_context);
					_dialoginput.setInputType(InputType.TYPE_CLASS_TEXT);

					builder.setView(_dialoginput);
					builder.setNegativeButton("바꾸기", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							HideKeyBoard(_dialoginput);
							// The album id is read from the list when the button is pressed, and
							// the text is passed without trimming, so spaces count toward the
							// three-character minimum.
							RenameAlbumProc(_dialoginput.getText().toString(), items.get(position)._id);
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
			});
			return convertView;
		}
		private class Holder{
			CornerNetImageView ui_imvItem;
			ImageView ui_imvItem2;
			ImageView ui_imvBack;
			TextView ui_txvName;
			ImageView ui_imvCheck;
			ImageView ui_imvRename;
			ImageView ui_imvOpc;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_myvideo_edit_activity);
		// Stores 101 as the current page index in shared Commons state.
		Commons.SetMyVideoPageIndex(101);

		// Must run before LoadData, because LoadData writes to ui_txvCount and sets the adapter on
		// ui_gdvAlbumEdit, both of which are looked up here.
		LoadLayout();
		
		// Closed by either LoadData callback.
		ShowProgress(getString(R.string.str_loading));
		try {
			LoadData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void LoadData() throws JSONException {
		// Reset to zero because a reload rebuilds every MyAlbums object with its selection flag
		// false.
		ui_txvCount.setText("0개 선택됨");

		String url = "https://home.albumservice.example/api/2.0/album?acs="+Commons.g_acs;
		StringRequest strReq = new StringRequest(Request.Method.GET, url, 
		new Response.Listener<String>() {
	        @Override
	        public void onResponse(String response) {
	        	// Closing first means the progress dialog from onCreate, create, rename or delete
	        	// goes away whatever the body contains.
	        	CloseProgress();
	        	try {
					JSONObject jsonData = new JSONObject(response);
					// The list is emptied before the albums array is read, so a response without
					// "albums" leaves it empty; an exception inside the loop skips the adapter
					// update, and the albums added so far stay in the list.
					_mAlbumLists.clear();
					try {
						JSONArray albums = jsonData.getJSONArray("albums");
						// A non-empty array gets a brand-new adapter. An empty array, such as
						// after deleting the last album, only notifies the existing adapter so the
						// now-cleared grid redraws with no cells.
						if(albums.length()!=0) {
							for(int i=0; i<albums.length(); i++){
								JSONObject artist = albums.getJSONObject(i);

								String thumb = "";
								// A missing thumb key is only logged; the album is still added
								// with its default empty thumb.
								try {
									thumb = artist.getString("thumb");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Albums with a non-zero default flag are left out, so they can
								// never be selected, renamed or deleted from this screen.
								if(artist.getInt("default")==0)
									_mAlbumLists.add(new MyAlbums(
											artist.getInt("id"),
											artist.getInt("user_id"),
											artist.getString("date_added"),
											artist.getString("title"),
											artist.getInt("mubls"),
											artist.getInt("public"),
											artist.getInt("status"),
											artist.getInt("default"),
											thumb));
							}

							m_adapter = new MyAlbumEditAdapter(_context, _mAlbumLists, R.layout.row_myvideoedititem);
							ui_gdvAlbumEdit.setAdapter(m_adapter);
						} else if (m_adapter != null)
							m_adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
	        }
	    }, 
		new Response.ErrorListener() {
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
	    // The request URL is also used as the queue tag.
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

		ui_gdvAlbumEdit = (GridView) findViewById(R.id.gdv_myvideoedit_list);

		TextView ui_txvVideoEditCancel = (TextView) findViewById(R.id.txv_myvideoedit_cancel);
		ui_txvVideoEditCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// Same exit steps as the back key in onKeyDown: result OK and refresh type 2 in
				// Commons before finishing.
				setResult(RESULT_OK);
				Commons.g_refreshDataType = 2;
				finish();				
			}
		});
		
		ImageView ui_imvVideoEditCreate = (ImageView) findViewById(R.id.imv_myvideoedit_create);
		ui_imvVideoEditCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle("새 앨범 만들기");
				builder.setMessage("앨범을 새로 만들수 있습니다. 3글자 이상 입력해 주세요.");

				final EditText _dialoginput = new EditText(_context);
				_dialoginput.setInputType(InputType.TYPE_CLASS_TEXT);

				builder.setView(_dialoginput);
				builder.setNegativeButton("만들기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						HideKeyBoard(_dialoginput);
						// The name is trimmed before the length check, so " ab " counts as two
						// characters and is rejected.
						CreateAlbumProc(_dialoginput.getText().toString().trim());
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
		});

		ImageView ui_imvVideoEditDelete = (ImageView) findViewById(R.id.imv_myvideoedit_delete);
		ui_imvVideoEditDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// With nothing selected the button does nothing and shows no dialog.
				if (GetSelectedCount() == 0) {
					return;
				}
				
				// This is the first of up to two confirmations; DeleteProc asks again if any
				// selected album still holds videos.
				new AlertDialog.Builder(_context).setIcon(R.drawable.ic_launcher)
					.setTitle(getString(R.string.app_name))
					.setMessage("삭제하시겠습니까?")
					.setPositiveButton("예", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) { 
							// 삭제실행
							DeleteProc();
						} 
					}).setNegativeButton("아니오", null).show();
			}
		});
		
		ui_txvCount = (TextView) findViewById(R.id.txv_myvideoedit_cnt);
	}
	private void HideKeyBoard(EditText ui_text) {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if( ui_text!=null) imm.hideSoftInputFromWindow(ui_text.getWindowToken(), 0);
	}

	private void DeleteProc() {
		boolean _isfind = false;
		// Stops at the first selected album with videos, so at most one extra dialog appears; if
		// none is found the delete starts at once.
		for (int i = 0; i < _mAlbumLists.size(); i++) {
			if(_mAlbumLists.get(i)._mubls >0 && _mAlbumLists.get(i)._isSelect == true){
				new AlertDialog.Builder(_context).setIcon(R.drawable.ic_launcher)
					.setTitle(getString(R.string.app_name))
					.setMessage("앨범에 비디오가 있습니다. 삭제하시겠습니까?")
					.setPositiveButton("예", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) { 
							// 삭제실행
							DeleteProc1();
						} 
					}).setNegativeButton("아니오", null).show();
				_isfind = true;
				break;
			}
		}
		if(_isfind == false) DeleteProc1();
	}
	private void DeleteProc1() {
		// The full total is set before any request is sent, so the reload happens only after the
		// last answer. For example, with 3 selected the counter goes 3, 2, 1, 0, and LoadData runs
		// on the third answer.
		_pendingDeletes = 0;
		for (int i = 0; i < _mAlbumLists.size(); i++) {
			if(_mAlbumLists.get(i)._isSelect) {
				_pendingDeletes++;
			}
		}
		// No code here closes this progress dialog; LoadData does it after the final DeleteDone.
		ShowProgress(getString(R.string.str_loading));
		for (int i = 0; i < _mAlbumLists.size(); i++) {
			if(_mAlbumLists.get(i)._isSelect) {
				try {
					DeleteAlbum(_mAlbumLists.get(i)._id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private void DeleteAlbum(int album_id) throws JSONException {
		// The album id goes in the path and the acs value goes in the query string; getParams also
		// supplies acs.
		String url = "https://home.albumservice.example/api/2.0/album/"+ Integer.toString(album_id)+"?acs="+Commons.g_acs;
		StringRequest strReq = new StringRequest(Request.Method.DELETE, url,
		new Response.Listener<String>() {
	        @Override
	        public void onResponse(String response) {
	        	try {
					JSONObject jsonData = new JSONObject(response);
					try {
						JSONObject album = jsonData.getJSONObject("album");
						album.getInt("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
	        	// Runs after the parse attempt whatever its outcome, so a malformed body still
	        	// counts as an answer.
	        	DeleteDone();
	        }
	    }, 
		new Response.ErrorListener() {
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
	    MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	// reload once every selected album has answered, deleted or not
	private void DeleteDone() {
		// Pre-decrement: with 2 pending, the first answer leaves 1 and does nothing, and the
		// second reaches 0 and reloads.
		if(--_pendingDeletes == 0) {
			try {
				LoadData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	private void CreateAlbumProc(String string) {

		// Names shorter than three characters get an error dialog through Dlgs.simpleDlg, and no
		// progress dialog or request is started.
		if(string.length() < 3) {
			Dlgs.simpleDlg(_context, null, "앨범의 이름을 정확히 입력하세요.", "확인");
			return;
		}

		_createdAlbumName = string;
		ShowProgress(getString(R.string.str_loading));
		try {
			CreateAlbum();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void CreateAlbum() throws JSONException {
		String url = "https://home.albumservice.example/api/2.0/album";
		StringRequest strReq = new StringRequest(Request.Method.POST, url,
		new Response.Listener<String>() {
	        @Override
	        public void onResponse(String response) {
	        	try {
					// The body is parsed only to check that it is JSON. Valid JSON leads to
					// LoadData, which closes the progress dialog; invalid JSON closes it here
					// instead, without a reload.
					new JSONObject(response);
					try {
						LoadData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e1) {
					CloseProgress();
					e1.printStackTrace();
				}
	        }
	    }, 
		new Response.ErrorListener() {
		    @Override
			public void onErrorResponse(VolleyError error) {
		    	CloseProgress();
		    }
		}) {
		      @Override
		      protected Map<String, String> getParams() {
		        Map<String, String> params = new HashMap<String, String>();
		        params.put("acs", Commons.g_acs);
		        // The title is sent in the POST form body, read from _createdAlbumName when Volley
		        // asks for the params.
		        params.put("title", _createdAlbumName);
		        return params;
		      }
	    };
	    MublApplication.getInstance().addToRequestQueue(strReq, url);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        // Back does the same as the cancel button; returning true for it consumes the key, and
        // every other key goes to the superclass.
        if(KeyEvent.KEYCODE_BACK == keyCode) {             
	        	setResult(RESULT_OK);
				Commons.g_refreshDataType = 2;
				finish();
        } 
        return KeyEvent.KEYCODE_BACK == keyCode || super.onKeyDown(keyCode, event);
    }
	private void CheckAlbum(int position){
		// Flips the flag on the shared list item, then redraws the grid and recounts the label.
		_mAlbumLists.get(position).setSelection(!_mAlbumLists.get(position)._isSelect);
		m_adapter.notifyDataSetChanged();
    	SetSelectedCount();
	}

	private void RenameAlbumProc(String newName, int _id) {

		// The name is not trimmed, so leading or trailing spaces count toward the three-character
		// minimum.
		if(newName.length() < 3) {
			Dlgs.simpleDlg(_context, null, "앨범의 이름을 정확히 입력하세요.", "확인");
			return;
		}
		ShowProgress(getString(R.string.str_loading));
		try {
			RenameAlbum(newName, _id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void RenameAlbum(String newName, int _id) throws JSONException {
		String encoded_title = "";
		try {
			// URL-encoded as UTF-8 because the title goes into the query string; for example, "my
			// album" becomes "my+album". If encoding fails, the title stays empty.
			encoded_title = URLEncoder.encode(newName, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// All values for the PUT go in the URL, which is why getParams below returns an empty map.
		// The response is handled like create: valid JSON reloads, anything else closes the
		// progress dialog.
		String url = "https://home.albumservice.example/api/2.0/album/"+ _id+"?acs="+Commons.g_acs+"&title="+encoded_title;
		StringRequest strReq = new StringRequest(Request.Method.PUT, url,
		new Response.Listener<String>() {
	        @Override
	        public void onResponse(String response) {
	        	try {
					new JSONObject(response);
					try {
						LoadData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e1) {
					CloseProgress();
					e1.printStackTrace();
				}
	        }
	    }, 
		new Response.ErrorListener() {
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
    protected void SetSelectedCount() {
    	// The count is recomputed from the list each time rather than stored, so it always matches
    	// the current selection flags.
    	int _cnt = GetSelectedCount();
    	ui_txvCount.setText(Integer.toString(_cnt) + "개 선택됨");
   }
    protected int GetSelectedCount() {
    	int _cnt = 0;
		for(int i=0; i < _mAlbumLists.size(); i++) {
			if( _mAlbumLists.get(i)._isSelect == true)
				_cnt += 1;
		}
    	return _cnt;
   }
}
