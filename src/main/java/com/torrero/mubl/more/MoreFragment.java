/*
 * Builds the "more" tab of the main screen, a menu of sub-screens plus a profile editor, a
 * password changer and an avatar picker. onCreateView inflates the layout, LoadLayout binds views
 * to fields and wires click handlers, and ShowProfileLayout and ShowChangePwdLayout swap which
 * panel is visible. Profile and password edits go out as Volley requests, and their listeners
 * close the progress dialog that the *Proc validators opened. A new avatar is masked on screen,
 * then uploaded on a background thread. Commons.g_user and Commons.g_acs are the shared state that
 * the screen reads and that the responses update.
 */
package com.torrero.mubl.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.InitActivity;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.common.Dlgs;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.upload.AlbumActivity;
import com.torrero.mubl.utils.ProfileImageView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class MoreFragment extends Fragment implements View.OnClickListener{

	
	/**
	 * Inflated root view; every lookup and panel swap in this fragment searches inside it.
	 */
	private View ui_rootView = null;
	/**
	 * Host activity, used for progress dialogs, dialog context and transitions; onAttach sets it
	 * again whenever the fragment is attached.
	 */
	private MainActivity _activity = null;	
	/**
	 * Request code for the album picker, matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE_ALBUM = 100;
	private ProfileImageView ui_iv_more_avatar = null;
	private LinearLayout ui_ll_profile_changepwd;
	private EditText ui_Edt_profile_name = null;
	private EditText ui_Edt_profile_email = null;
	private EditText ui_Edt_pwd_old = null;
	private EditText ui_Edt_pwd_new = null;
	private EditText ui_Edt_pwd_confirm = null; 
	private TextView ui_tv_name = null;
	private TextView ui_tv_email = null;
	
	/**
	 * Taken from the application singleton when the fragment is constructed; the avatar view loads
	 * its remote URL through it.
	 */
	ImageLoader _imageLoader = MublApplication.getInstance().getImageLoader();
	
	public MoreFragment(MainActivity activity) {
		super();
		_activity = activity;
	}

	/**
	 * Android needs a public no-argument constructor to recreate a fragment; onAttach then
	 * supplies the activity.
	 */
	public MoreFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {			
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		ui_rootView = inflater.inflate(R.layout.main_more_fragment, container, false);
		// LoadLayout must run before ShowProfileLayout, which dereferences the text, edit and
		// layout fields that LoadLayout assigns.
		LoadLayout();		
		ShowProfileLayout(false);
		return ui_rootView;
	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        if (ui_rootView != null) {
          // Detaches the old root from its container so the view is not left attached there after
          // the fragment's view is destroyed.
          ViewGroup parent = (ViewGroup) ui_rootView.getParent();        
          if (parent != null)
            parent.removeView(ui_rootView);
        }        
    }
	
	@Override
	public void startActivity(Intent intent) {
	    super.startActivity(intent);
	    // Applies the fade transition after every launch made through this fragment, including the
	    // menu entries below.
	    _activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);            
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
	    super.startActivityForResult(intent, requestCode);
	    // Same fade for result-returning launches such as the album picker.
	    _activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);             
	}
	
	private void LoadLayout() {
		final ViewGroup vgPersonalSetting = (ViewGroup) ui_rootView.findViewById(R.id.vg_personal_setting);
		vgPersonalSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				personalSetting();
			}
		});
		
		final ViewGroup vgMcoin = (ViewGroup) ui_rootView.findViewById(R.id.vg_mcoin);
		vgMcoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mcoin();
			}
		});

		final ViewGroup vgItemShop = (ViewGroup) ui_rootView.findViewById(R.id.vg_itemshop);
		vgItemShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemShop();
			}
		});

		final ViewGroup vgNotice = (ViewGroup) ui_rootView.findViewById(R.id.vg_notice);
		vgNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notice();
			}
		});

		final ViewGroup vgHelp = (ViewGroup) ui_rootView.findViewById(R.id.vg_help);
		vgHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				help();
			}
		});

		final ViewGroup vgSchedule = (ViewGroup) ui_rootView.findViewById(R.id.vg_schedule);
		vgSchedule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				schedule();
			}
		});
		ImageView ui_iv_setting = (ImageView)ui_rootView.findViewById(R.id.iv_more_setting);
		ui_iv_setting.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The settings icon, the name and the email all open the same profile panel.
				ShowProfileLayout(true);
			}
		});
		
		ui_tv_name = (TextView)ui_rootView.findViewById(R.id.tv_more_name);
		ui_tv_name.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				ShowProfileLayout(true);
			}
		});
		
		ui_tv_email = (TextView)ui_rootView.findViewById(R.id.tv_more_email);
		ui_tv_email.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				ShowProfileLayout(true);
			}
		});
		
		TextView ui_tv_profile_cancel = (TextView)ui_rootView.findViewById(R.id.tv_profile_cancel);
		ui_tv_profile_cancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				HideKeyBoard();
				// Cancel rebuilds the panel from Commons.g_user, so unsaved edits in the fields
				// are discarded.
				ShowProfileLayout(false);
			}
		});
		ui_ll_profile_changepwd = (LinearLayout)ui_rootView.findViewById(R.id.ll_profile_changepwd);
		ui_ll_profile_changepwd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ShowChangePwdLayout(true);
			}
		});
		
		TextView ui_tv_change_cancel = (TextView)ui_rootView.findViewById(R.id.tv_change_cancel);
		ui_tv_change_cancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				HideKeyBoard();
				ShowChangePwdLayout(false);
			}
		});
		
		ui_iv_more_avatar = (ProfileImageView) ui_rootView.findViewById(R.id.iv_more_avatar);
		ui_iv_more_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goAlbum = new Intent(_activity, AlbumActivity.class);
            	goAlbum.putExtra("SelectionCount", 1);
            	// Launches the album for a single image; the result comes back to onActivityResult
            	// under REQUEST_CODE_ALBUM.
            	MoreFragment.this.startActivityForResult(goAlbum, REQUEST_CODE_ALBUM);
			}
		});
		String imgUrl = Commons.g_user.avatar_medium_url;
		// Loads the stored medium-size avatar URL through the shared image loader.
		ui_iv_more_avatar.setImageUrl(imgUrl, _imageLoader);		
		ui_iv_more_avatar.setBackgroundResource(R.drawable.more_avatar_img_border);
		
		TextView ui_tv_pwd_save = (TextView)ui_rootView.findViewById(R.id.tv_more_pwd_save);
		ui_tv_pwd_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChangePasswordProc();
			}
		});
		
		TextView ui_tv_profile_save = (TextView)ui_rootView.findViewById(R.id.tv_more_profile_save);
		ui_tv_profile_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChangeProfileProc();
			}
		});
		
		// These edit fields are cached for the save handlers, HideKeyBoard and the request
		// parameter builders.
		ui_Edt_profile_name = (EditText)ui_rootView.findViewById(R.id.edt_profile_name);
		ui_Edt_profile_email = (EditText)ui_rootView.findViewById(R.id.edt_profile_email);
		ui_Edt_pwd_old = (EditText)ui_rootView.findViewById(R.id.edt_change_cur);
		ui_Edt_pwd_new = (EditText)ui_rootView.findViewById(R.id.edt_change_new);
		ui_Edt_pwd_confirm = (EditText)ui_rootView.findViewById(R.id.edt_change_confirm);
		
	}
	
	 /**
	  * Validates the three password fields in order and shows a dialog for the first empty one; a
	  * value made only of spaces counts as empty because of trim. The progress dialog opens only
	  * once all three pass, and the request listeners close it.
	  */
	 protected void ChangePasswordProc() {
		String old = ui_Edt_pwd_old.getText().toString().trim();
		if(old.length() == 0){
			Dlgs.simpleDlg(_activity, null, "현재 비밀번호을 입력하세요.", "확인");
		}
		else{
			String new_pwd = ui_Edt_pwd_new.getText().toString().trim();
			if(new_pwd.length() == 0){
				Dlgs.simpleDlg(_activity, null, "새 비밀번호을 입력하세요.", "확인");
			}
			else{
				String confirm = ui_Edt_pwd_confirm.getText().toString().trim();
				if(confirm.length() == 0){
					Dlgs.simpleDlg(_activity, null, "확인 비밀번호을 입력하세요.", "확인");
				}
				else{
					_activity.ShowProgress(getString(R.string.str_loading));
					try {
						ChangePassword();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Email is checked only for accounts linked to neither Facebook nor Twitter, since
	 * ShowProfileLayout hides the email field for those accounts. The email must be non-empty and
	 * pass Commons.CheckEmailValid; each failure shows a dialog and returns. A non-empty name is
	 * then required for every account before the progress dialog opens and ChangeProfile is sent.
	 */
	protected void ChangeProfileProc() {
		String email = ui_Edt_profile_email.getText().toString().trim();
		if(!Commons.g_user.sns_facebook && !Commons.g_user.sns_twitter){
			if(email.length() == 0){
				Dlgs.simpleDlg(_activity, null, "이메일 주소를 입력하세요.", "확인");
				return;
			}
			if(!Commons.CheckEmailValid(email)){
				Dlgs.simpleDlg(_activity, null, "이메일 주소를 정확히 입력하세요.", "확인");
				return;
			}
		}
		
		String name = ui_Edt_profile_name.getText().toString().trim();
		if(name.length() == 0){
			Dlgs.simpleDlg(_activity, null, "이름을 입력하세요.", "확인");
		}
		else{
			_activity.ShowProgress(getString(R.string.str_loading));
			try {
				 ChangeProfile();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a PUT with acs both in the query string and in the form body. On success the reply's
	 * user object updates Commons.g_user and both the edit fields and the summary labels, so the
	 * main panel shows the saved values. If the reply has no user object, the panel has already
	 * closed and nothing is updated. On a network error only the progress and keyboard are
	 * cleared, and the profile panel stays open for another try.
	 */
	protected void ChangeProfile() throws JSONException {
		String url = "https://api.service.example/api/2.0/user?acs="+Commons.g_acs;		
		StringRequest strReq = new StringRequest(Request.Method.PUT, 
	            url, new Response.Listener<String>() {

	        @Override
	        public void onResponse(String response) {
	        	_activity.CloseProgress();
	        	HideKeyBoard();
	        	// The panel is closed before parsing, so it closes even when the reply cannot be
	        	// parsed.
	        	ShowProfileLayout(false);
	        	try {
	        		JSONObject jobj = new JSONObject(response);
	        		JSONObject userobj = null;
	        		try {
						userobj = jobj.getJSONObject("user");
						Commons.g_user.user_name = userobj.getString("username");
	        			Commons.g_user.email = userobj.getString("email");
	        			ui_Edt_profile_name.setText(Commons.g_user.user_name);
	    				ui_Edt_profile_email.setText(Commons.g_user.email);
	    				ui_tv_name.setText(Commons.g_user.user_name);
	    				ui_tv_email.setText(Commons.g_user.email);	    				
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
	        	_activity.CloseProgress();
	        	HideKeyBoard();
	        }
	    }) {

	        /**
	         * Form parameters sent with the request
	         * */
	        @Override
	        protected Map<String, String> getParams() {
	        	// Sends the raw field text, not the trimmed values that ChangeProfileProc checked;
	        	// the notification setting is echoed back unchanged from the current user.
	        	Map<String, String> params = new HashMap<String, String>();	        	
	            params.put("acs", Commons.g_acs);
	            params.put("username", ui_Edt_profile_name.getText().toString());
	            params.put("email", ui_Edt_profile_email.getText().toString());
	            params.put("notification_converting_complete", Integer.toString(Commons.g_user.notification_converting_complete));
	            return params;
	        }

	    };
	    
	 // Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * Posts the old, new and confirmation passwords with acs. The presence of a user object in the
	 * reply is the only success signal: getJSONObject throws when the key is missing, and the
	 * catch shows the failure dialog. A reply that is not JSON at all fails the outer parse and
	 * shows no dialog.
	 */
	protected void ChangePassword() throws JSONException {
		String url = "https://api.service.example/api/2.0/user/password";
		StringRequest strReq = new StringRequest(Request.Method.POST, 
	            url, new Response.Listener<String>() {

	        @Override
	        public void onResponse(String response) {
	        	_activity.CloseProgress();
	        	HideKeyBoard();	  
	        	try {
	        		JSONObject jobj = new JSONObject(response);
		        	try {
		        		jobj.getJSONObject("user");		        		
		        		Dlgs.simpleDlg(_activity, null, "비밀번호가 정확히 변경되었습니다.", "확인");		        		
					} catch (JSONException e) {
						e.printStackTrace();
						Dlgs.simpleDlg(_activity, null, "비밀번호를 잘못 기재했습니다.\n다시 시도해주세요", "확인");						
					}					
		        } catch (JSONException e) {
					e.printStackTrace();
				}        
	        }
	    }, new Response.ErrorListener() {

	        @Override
	        public void onErrorResponse(VolleyError error) {
	            _activity.CloseProgress();
	            HideKeyBoard();
	        }
	    }) {

	        /**
	         * Form parameters sent with the request
	         * */
	        @Override
	        protected Map<String, String> getParams() {
	        	// Field text is read when Volley builds the body, not when the button was pressed.
	        	Map<String, String> params = new HashMap<String, String>();	        	
	            params.put("acs", Commons.g_acs);
	            params.put("old_password", ui_Edt_pwd_old.getText().toString());
	            params.put("new_password", ui_Edt_pwd_new.getText().toString());
	            params.put("confirm_password", ui_Edt_pwd_confirm.getText().toString());
	            return params;
	        }

	    };
	    
	 // Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * Every call clears all three password fields, whether the panel opens or closes, so no
	 * password text survives a swap. The change-password panel and the profile panel are shown in
	 * turn, never both; Boolean is unboxed here, so the argument must not be null.
	 */
	protected void ShowChangePwdLayout(Boolean _isVisible) {
		LinearLayout lnl_change = (LinearLayout)ui_rootView.findViewById(R.id.ll_more_change);
		LinearLayout lnl_profile = (LinearLayout)ui_rootView.findViewById(R.id.ll_more_profile);
		ui_Edt_pwd_old.setText("");
		ui_Edt_pwd_new.setText("");
		ui_Edt_pwd_confirm.setText("");
		if(_isVisible == false){
			lnl_change.setVisibility(View.GONE);
			lnl_profile.setVisibility(View.VISIBLE);
		}
		else{
			lnl_change.setVisibility(View.VISIBLE);
			lnl_profile.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the labels and edit fields from Commons.g_user on every call, then swaps the main
	 * menu and the profile panel. For Facebook or Twitter accounts the email field, the email
	 * label and the change-password entry are hidden, and the email text is left untouched.
	 */
	protected void ShowProfileLayout(Boolean _isVisible) {
		LinearLayout lnl_main = (LinearLayout)ui_rootView.findViewById(R.id.ll_more_main);
		LinearLayout lnl_profile = (LinearLayout)ui_rootView.findViewById(R.id.ll_more_profile);
		ui_tv_name.setText(Commons.g_user.user_name);
		if(Commons.g_user.sns_facebook || Commons.g_user.sns_twitter){
			ui_Edt_profile_email.setVisibility(View.GONE);
			ui_tv_email.setVisibility(View.GONE);
			ui_ll_profile_changepwd.setVisibility(View.GONE);
		}
		else{
			ui_Edt_profile_email.setVisibility(View.VISIBLE);
			ui_tv_email.setVisibility(View.VISIBLE);
			ui_Edt_profile_email.setText(Commons.g_user.email);
			ui_tv_email.setText(Commons.g_user.email);
			ui_ll_profile_changepwd.setVisibility(View.VISIBLE);
		}
		ui_Edt_profile_name.setText(Commons.g_user.user_name);
		
		if(_isVisible == true){
			lnl_main.setVisibility(View.GONE);
			lnl_profile.setVisibility(View.VISIBLE);
		}
		else{
			lnl_main.setVisibility(View.VISIBLE);
			lnl_profile.setVisibility(View.GONE);
		}
	}

	protected void personalSetting() {
		Intent intent = new Intent(getActivity(), SettingActivity.class);
		startActivity(intent);
	}

	protected void mcoin() {
		Intent intent = new Intent(getActivity(), MCoinActivity.class);
		startActivity(intent);
	}

	protected void itemShop() {
		// Shows a dialog instead of opening a screen.
		Dlgs.simpleDlg(getActivity(), null, "준비중입니다.", "확인");
	}

	protected void notice() {
		Intent intent = new Intent(getActivity(), NoticeActivity.class);
		startActivity(intent);
	}

	protected void help() {
		Intent intent = new Intent(getActivity(), HelpActivity.class);
		startActivity(intent);
	}

	protected void schedule() {
		// Shows a dialog, like itemShop.
		Dlgs.simpleDlg(getActivity(), null, "준비중입니다.", "확인");
	}

	@Override
	public void onClick(View v) {		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // Only the album request is handled; other request codes and any result other than
        // RESULT_OK are ignored.
        switch (requestCode) {
        case REQUEST_CODE_ALBUM:
            if (resultCode == Activity.RESULT_OK) {
            	// Expects the album to have saved the pick as avatar.png under Commons.g_appPath.
            	// It is shown masked right away and then uploaded from a new thread, which keeps
            	// the blocking HTTP call off the UI thread.
            	DrawAvatar(Commons.g_appPath + "avatar.png");
            	_activity.ShowProgress("잠시만 기다려주세요...");
            	new Thread(new Runnable() {
                    public void run() {
                   	   uploadFile(Commons.g_appPath + "avatar.png");
                    }
                  }).start();
            }
            break;
        }
	}
	
	/**
	 * Scales the photo to the mask's size, then draws the mask over it with DST_IN, which keeps
	 * the photo's colour and multiplies its alpha by the mask's alpha. A mask pixel with alpha 0
	 * becomes transparent, one with alpha 255 keeps the photo pixel unchanged, and one with alpha
	 * 128 leaves it about half opaque. The result is the photo clipped to the mask's shape.
	 */
	private void DrawAvatar(String _avatarPath){
		Bitmap photo = BitmapFactory.decodeFile(_avatarPath);
		Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.more_avatar_img_mask);
		// Filtering is off, so the scale uses nearest-neighbour sampling.
		photo = Bitmap.createScaledBitmap(photo, mask.getWidth(), mask.getHeight(), false);
		// ARGB_8888 gives the result an alpha channel, which the DST_IN pass needs for its
		// transparent areas.
		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);  
		Canvas mCanvas = new Canvas(result);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);  
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		mCanvas.drawBitmap(photo, 0, 0, null);
		mCanvas.drawBitmap(mask, 0, 0, paint);

		paint.setXfermode(null);
		
		ui_iv_more_avatar.setImageBitmap(result);
		ui_iv_more_avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Reapplies the border drawable behind the new bitmap, as LoadLayout does for the remote
		// image.
		ui_iv_more_avatar.setBackgroundResource(R.drawable.more_avatar_img_border);
	}
	
	/**
	 * Hides the soft keyboard through each edit field's window token. The null checks cover calls
	 * made before LoadLayout has assigned the fields.
	 */
	private void HideKeyBoard()
	{
		InputMethodManager imm = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);					
		if(ui_Edt_profile_email != null)
		{
			imm.hideSoftInputFromWindow(ui_Edt_profile_email.getWindowToken(), 0);
		}
		if(ui_Edt_profile_name != null)
		{
			imm.hideSoftInputFromWindow(ui_Edt_profile_name.getWindowToken(), 0);
		}		
		if(ui_Edt_pwd_new != null)
		{
			imm.hideSoftInputFromWindow(ui_Edt_pwd_new.getWindowToken(), 0);
		}
		if(ui_Edt_pwd_confirm != null)
		{
			imm.hideSoftInputFromWindow(ui_Edt_pwd_confirm.getWindowToken(), 0);
		}
		if(ui_Edt_pwd_old != null)
		{
			imm.hideSoftInputFromWindow(ui_Edt_pwd_old.getWindowToken(), 0);
		}
	}
	
	
	/**
	 * Runs on the background thread started in onActivityResult. It posts the file and acs as a
	 * multipart form and blocks until the reply arrives. Newlines, carriage returns and tabs are
	 * stripped from the body before it goes to InitActivity.setUserInfo. The progress dialog is
	 * closed on success and in each catch branch.
	 */
	public void uploadFile(String sourceFileUri) {
	    
		String urlServer = "https://api.service.example/api/2.0/user/avatar";
	    
	    try {	        
	    	HttpParams myParams = new BasicHttpParams();
	        HttpClient httpclient = new DefaultHttpClient(myParams);
	        HttpPost req = new HttpPost(urlServer);
	        
	        MultipartEntity entity = new MultipartEntity();
	        entity.addPart("file", new FileBody(new File(sourceFileUri)));
	        try {
	            entity.addPart("acs", new StringBody(Commons.g_acs));
	        } catch (UnsupportedEncodingException e) {
	            // This RuntimeException is caught by the general catch below, so the progress
	            // dialog still closes.
	            throw new RuntimeException(e);
	        }
	        req.setEntity(entity);
	        
	        HttpResponse response = httpclient.execute(req);

	        String response_str = EntityUtils.toString(response.getEntity(), "UTF-8");
	        response_str = response_str.replace("\n", "").replace("\r", "").replace("\t", "");	        
	        
	        _activity.CloseProgress();	        	        
	        InitActivity.setUserInfo(response_str);
	        
	        }catch (ClientProtocolException e) {
	            e.printStackTrace();
	            _activity.CloseProgress();
	        } catch (IOException e) {
	            e.printStackTrace();
	            _activity.CloseProgress();
	        } catch(Exception e){
	        	e.printStackTrace();
	        	_activity.CloseProgress();
	        }	
	}
	
}
