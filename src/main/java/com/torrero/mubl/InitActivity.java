/*
 * Startup screen that fills global state in Commons (screen size, a device id, version names, a
 * storage folder, an open SQLite database, an empty user) and then runs a chain of asynchronous
 * Volley requests, each callback choosing the next step. Once storage permission is held, the
 * chain goes: status notice, then version check plus push SDK start, then after a short delay
 * either the intro screen or an automatic login. Automatic login uses the stored login_type: a
 * saved token fetches the user, while Facebook or Twitter log in again with stored credentials.
 * Both paths fill Commons.g_user, register the device and open the main screen. Shared preferences
 * carry is_auto_login, login_type and update_date between launches. The device id and versions
 * must be set before any request, because request URLs or form fields carry them.
 */
package com.torrero.mubl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.common.Dlgs;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.intro.IntroActivity;
import com.torrero.mubl.logger.Logger;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.models.MUser;
import com.torrero.mubl.preference.Preference;
import com.torrero.mubl.utils.DataBaseHelper;
import com.torrero.mubl.utils.Utils;
import com.zenritra.airshake.AirshakeSDK;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InitActivity extends StandardActivity
{
/**
 * Request code that onRequestPermissionsResult matches to resume startup.
 */
private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static final String TAG = InitActivity.class.getSimpleName();
	/**
	 * Read and write are requested together in this order, and onRequestPermissionsResult expects
	 * exactly two results, both granted.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Kept as a field because it is set from the version response and read later inside the update
	 * dialog's click handlers.
	 */
	private String updateUrl = "";
	/**
	 * Read once in onCreate; goLogin uses it to choose between the intro screen and the
	 * stored-login path.
	 */
	private boolean mIsAutoLogin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Defaults to false, so a device that never logged in is routed to the intro screen.
		mIsAutoLogin = Preference.getInstance().getSharedPreference(this, "is_auto_login", false);
		try {
			// g_appVersion is sent as the version query parameter in the status, version and user
			// requests; if the lookup fails, the exception is swallowed and the field keeps its
			// prior value.
			Commons.g_appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			Logger.d(TAG, "InitActivity - current version : " + Commons.g_appVersion);
		} catch (Exception e) {
		}

		setContentView(R.layout.init_activity);
		// InitValues must run before verifyStoragePermissions, because the requests started from
		// there build their URLs from g_deviceId.
		InitValues();
		verifyStoragePermissions(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 10009 is the request code ShowWebView uses for a non-forcing redirect, so returning from
		// LinkActivity resumes startup at ConfirmService.
		if(requestCode == 10009){
			ConfirmService();
		}
	}

	private void InitValues(){
		// A fresh user object that setUserInfo or the login callback later fills field by field.
		Commons.g_user = new MUser();

		DisplayMetrics metrics = _context.getResources().getDisplayMetrics();

	    Commons.SCREEN_WIDTH  = metrics.widthPixels;

	    Commons.SCREEN_HEIGHT = metrics.heightPixels;

	    Commons.STATUSBAR_HEIGHT = GetStatusBarHeight();

		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Prefixing with "" turns a null result into the text "null", so the hashCode calls below
		// never throw.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The most significant half comes from the ANDROID_ID hash; the least significant half ORs
		// the device-id hash, shifted into the upper 32 bits, with the SIM serial hash, so the
		// same device yields the same id on each launch.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		// Sent as device_id in every request and login form in this activity.
		Commons.g_deviceId = deviceUuid.toString();

		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			Commons.g_version = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Prepares the storage folder and then the local database; the boolean from CreateFolder
		// is not checked.
		CreateFolder();
		ProcSqliteOperation();
	}
	
	private void GoIntroPage(){
		Intent goIntro=new Intent(this, IntroActivity.class);
		startActivity(goIntro);
		finish();
	}
	
	/**
	 * Returns false only when external storage is not mounted; if mkdirs fails, a toast is shown
	 * but the result is still true.
	 */
	private boolean CreateFolder(){
		boolean bRet = true;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// Sets the global folder path under the external storage root; when storage is not
			// mounted, g_appPath is left unchanged.
			Commons.g_appPath = Environment.getExternalStorageDirectory().getPath() + "/무블/";
			File file = new File(Commons.g_appPath);
			if (!file.exists()) {
				if (!file.mkdirs()) {
					Toast.makeText(_context, "SD카드를 확인하세요.", Toast.LENGTH_SHORT).show();
				}
			}

		}
		else{	 			 
			Toast.makeText(_context, "SD카드가 없습니다.", Toast.LENGTH_SHORT).show();
			bRet = false;
		}
 		 
		return bRet;
	}
	
	/**
	 * CreateDB runs createDataBase on one helper; a second helper then opens the database, and its
	 * readable handle is stored in g_SqliteDb for the rest of the app.
	 */
	private void ProcSqliteOperation(){
		CreateDB();
		Commons.g_DbHelper = new DataBaseHelper(this);
		try {
			Commons.g_DbHelper.openDataBase();
		} catch (SQLException sqle) {
			// An open failure is only logged, and startup continues to getReadableDatabase.
			Log.i("DEBUG", "error"+sqle.getMessage());
		}
		Commons.g_SqliteDb = Commons.g_DbHelper.getReadableDatabase();
	}
	
	/**
	 * An IOException becomes an Error that ends startup; any other exception is swallowed, so the
	 * method returns true in every case that does not throw.
	 */
	private boolean CreateDB()
	{
		Commons.g_DbHelper = new DataBaseHelper(_context);
		
		try {
			Commons.g_DbHelper.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		} catch(Exception e){
		}
		
		return true;
	}
	
	/**
	 * Looks up the platform dimension resource "status_bar_height" by name and returns 0 when the
	 * identifier is not found.
	 */
	public int GetStatusBarHeight()
	{
	    int result = 0;
	    
	    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0)
	    {
	        result = getResources().getDimensionPixelSize(resourceId);
	    }
	    
	    return result;
	}

	/**
	 * GET to the status endpoint. A reply goes to responseServiceCheck; a network error skips the
	 * notice and goes straight on with ConfirmService, so an unreachable server does not stop
	 * startup here.
	 */
	protected void CheckAppService(){
		String url = "http://home.service.example/api/2.0/status?platform=android&device_id=" + Commons.g_deviceId + "&version=" + Commons.g_appVersion;
		StringRequest strReq = new StringRequest(Request.Method.GET,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						responseServiceCheck(json);
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ConfirmService(); // no notice to show: go on
					}
				});

		// Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * Routes on the flags: show_msg together with force_kill or redirect shows a blocking dialog;
	 * show_msg alone shows a dismissable notice; no show_msg applies the same kill or redirect
	 * rules without a dialog. A missing key or bad JSON throws JSONException, which is only
	 * printed.
	 */
	private void responseServiceCheck(String json){
		Logger.d(TAG, "responseServiceCheck - json : " + json);

		try {
			JSONObject response = new JSONObject(json);
			String msg = response.getString("msg");
			final boolean show_msg = response.getBoolean("show_msg");
			final boolean force_kill = response.getBoolean("force_kill");
			final boolean redirect = response.getBoolean("redirect");
			String updated = response.getString("updated");
			final String href = response.getString("href");

			if(show_msg){
				// On confirm: both flags open the link and finish; force_kill alone finishes;
				// redirect alone opens the link for a result, so startup resumes in
				// onActivityResult.
				if(force_kill || redirect){ //general popup show
					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setCancelable(false);
					builder.setTitle("무블");
					builder.setMessage(msg);

					builder.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(force_kill && redirect){
									dialog.cancel();
									ShowWebView(href,1);
									finishWithoutAnimation();
								}else if(force_kill == true){
									dialog.cancel();
									finishWithoutAnimation();
								}else{
									ShowWebView(href,2);
								}
							}
						});
					builder.show();
				}else{
					// Stored and received update strings are parsed with the same pattern so they
					// can be compared as epoch milliseconds.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.US);
					Date date = null;
					try {
						date = formatter.parse(updated);
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
					long millis = date.getTime();

					// update_date is written only by the "don't show again" button. Once the
					// server sends a different updated value, the times differ and the notice
					// appears again.
					String strUpdate = Preference.getInstance().getSharedPreference(this, "update_date", null);
					if(strUpdate == null){
						ShowDontShowAgainPop(msg, updated);
					}
					else{
						Date date2 = null;
						try {
							date2 = formatter.parse(strUpdate);
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
						long millis2 = date2.getTime();

						// Equal times mean the user already dismissed this exact notice, so
						// startup continues without it.
						if(millis != millis2){
							ShowDontShowAgainPop(msg, updated);
						}
						else{
							ConfirmService();
						}
					}
				}
			}
			else{
				if(force_kill && redirect){
					ShowWebView(href,1);
					finishWithoutAnimation();
				}else if(force_kill == true){
					finishWithoutAnimation();

				}else if(redirect && href != null && !href.equals("")){
					ShowWebView(href,2);

				}else
					ConfirmService();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Type 1 uses a plain start because the caller finishes right after. Any other type waits for
	 * a result with code 10009, so onActivityResult can continue the flow.
	 */
	private void ShowWebView(String url, int type){
		Intent i = new Intent(this, LinkActivity.class);
		i.putExtra("url", url);
		if(type == 1)
			startActivity(i);
		else
			startActivityForResult(i, 10009);
	}

	/**
	 * Both buttons continue with ConfirmService; the negative "don't show again" button also saves
	 * update as update_date, which suppresses a notice with the same timestamp on later launches.
	 */
	private void ShowDontShowAgainPop(String msg, final String update){
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setCancelable(false);
		builder.setTitle("무블");
		builder.setMessage(msg);

		builder.setPositiveButton("확인",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						ConfirmService();
					}
				});

		builder.setNegativeButton("다시 보지 않기",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Preference.getInstance().putSharedPreference(_context, "update_date", update);
						ConfirmService();
					}
				});

		builder.show();
	}

	/**
	 * Both calls start at once: CheckVersion only queues a request, so the push SDK starts before
	 * the version reply arrives.
	 */
	private void ConfirmService(){
		CheckVersion();
		AirshakeSDK.shared().start(this, "YOUR_AIRSHAKE_APP_ID");
	}

	/**
	 * GET to the version endpoint. A reply goes to responseVersionCheck; a network error goes
	 * straight to goLogin.
	 */
	protected void CheckVersion(){
		String url = "http://home.service.example/api/2.0/version/check?platform=android&device_id=" + Commons.g_deviceId + "&version=" + Commons.g_appVersion;
		StringRequest strReq = new StringRequest(Request.Method.GET,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						responseVersionCheck(json);
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						goLogin(); // no update to offer: go on
					}
				});

		// Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * is_latest true goes to goLogin. Otherwise force_update picks either a single-button dialog
	 * that opens update_url and finishes, or a choice between updating and continuing to goLogin.
	 */
	private void responseVersionCheck(String json){

		try {
			JSONObject response = new JSONObject(json);

			//Previous version
			boolean bLatest = response.getBoolean("is_latest");
			if(bLatest == false)
			{
				updateUrl = response.getString("update_url");
				boolean bForce = response.getBoolean("force_update");

				if(bForce){
					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setCancelable(false);
					builder.setTitle("무블");
					builder.setMessage("무블을 새로운 버전으로 업데이트 하셔야합니다.");

					builder.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
									startActivity(browserIntent);
									finishWithoutAnimation();
								}
							});

					builder.show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setCancelable(false);
					builder.setTitle("무블");
					builder.setMessage("무블의 새로운 버전으로 업데이트 하시겠어요?");

					// In the optional dialog, the negative slot holds the button that opens the
					// store page and finishes. The positive slot holds the cancel button, which
					// continues startup.
					builder.setNegativeButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
									startActivity(browserIntent);
									finishWithoutAnimation();
								}
							});

					builder.setPositiveButton("취소",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									goLogin();
								}
							});

					builder.show();
				}

			}else{
				goLogin();
			}


		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Waits 500 ms on a Handler bound to the current thread's looper, then either tries the stored
	 * login or opens the intro screen.
	 */
	protected void goLogin(){
		Handler handler1 = new Handler();  //핸들러 선언

		handler1.postDelayed(new Runnable() { //runnable 객체를 생성과 동시에 핸들러 메소드로 실행

			@Override
			public void run() {

				if(mIsAutoLogin){
					checkLoginType();
				}else{
					GoIntroPage();
				}
			}
		}, 500);

	}

	/**
	 * GET of the profile using the stored acs token. An empty body, a network error, or any
	 * failure while parsing or saving sends the user to the intro screen. Success fills g_user,
	 * sets is_auto_login and registers the device.
	 */
	private void getUserInfo(){
		String url = "https://home.service.example/api/2.0/user?platform=android&device_id="+Commons.g_deviceId+"&version="+Commons.g_appVersion+"&acs=" + Commons.g_acs;
		StringRequest strReq = new StringRequest(Request.Method.GET,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {

						if(Utils.isEmpty(json)){
							GoIntroPage();
						}else {
							try {
								setUserInfo(json);
								Preference.getInstance().putSharedPreference(InitActivity.this, "is_auto_login", true);
								RegDevice();
							} catch (Exception e) {
								e.printStackTrace();
								GoIntroPage();
							}
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						GoIntroPage();
					}
				});

		// Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * Requires Commons.g_user to exist, which InitValues ensures. Fields are assigned in order, so
	 * a missing key throws partway and leaves the earlier fields already set.
	 */
	public static void setUserInfo(String json) throws Exception{
		JSONObject response = new JSONObject(json);
		JSONObject users = response.getJSONObject("user");
		Commons.g_user.user_id = users.getInt("id");
		Commons.g_user.user_name = users.getString("username");
		Commons.g_user.email = users.getString("email");
		Commons.g_user.mubls = users.getInt("mubls");
		Commons.g_user.albums = users.getInt("albums");
		Commons.g_user.comments = users.getInt("comments");
		Commons.g_user.is_admin = users.getInt("is_admin");
		Commons.g_user.notification_converting_complete = users.getInt("notification_converting_complete");
		Commons.g_user.editing = users.getInt("editing");

		JSONObject avatar = users.getJSONObject("avatar");

		Commons.g_user.avatar_isset = avatar.getBoolean("isset");
		Commons.g_user.avatar_medium_url = avatar.getString("medium");
		Commons.g_user.avatar_small_url = avatar.getString("small");

		JSONObject sns = users.getJSONObject("sns");
		Commons.g_user.sns_facebook = sns.getBoolean("facebook");
		Commons.g_user.sns_twitter = sns.getBoolean("twitter");
	}

	/**
	 * Type 0 posts email credentials, 1 a Facebook token, and any other value Twitter tokens. A
	 * successful reply stores the new acs, fills g_user, saves is_auto_login and login_type, then
	 * registers the device; a parse error or network error leads to the intro screen.
	 */
	private void Login(final int type) throws JSONException {
		String url = "https://home.service.example";
		if(type == 0){ //email
			url += "/api/2.0/user/login";
		}else if(type == 1){ //facebook
			url += "/api/2.0/facebook/login";
		}else{ //twitter
			url += "/api/2.0/twitter/login";
		}

		StringRequest strReq = new StringRequest(Request.Method.POST,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {

						try {
							JSONObject response = new JSONObject(json);
							Commons.g_acs = response.getString("acs");

							// The outer catch covers a bad body or a missing acs. The inner catch
							// covers a missing user field and is also logged.
							try {
								JSONObject users = response.getJSONObject("user");
								Commons.g_user.user_id = users.getInt("id");
								Commons.g_user.user_name = users.getString("username");
								Commons.g_user.email = users.getString("email");
								Commons.g_user.mubls = users.getInt("mubls");
								Commons.g_user.albums = users.getInt("albums");
								Commons.g_user.comments = users.getInt("comments");
								Commons.g_user.is_admin = users.getInt("is_admin");
								Commons.g_user.notification_converting_complete = users.getInt("notification_converting_complete");
								Commons.g_user.editing = users.getInt("editing");
								JSONObject avatar = users.getJSONObject("avatar");
								Commons.g_user.avatar_isset = avatar.getBoolean("isset");
								Commons.g_user.avatar_medium_url = avatar.getString("medium");
								Commons.g_user.avatar_small_url = avatar.getString("small");

								JSONObject sns = users.getJSONObject("sns");
								Commons.g_user.sns_facebook = sns.getBoolean("facebook");
								Commons.g_user.sns_twitter = sns.getBoolean("twitter");

								Preference.getInstance().putSharedPreference(InitActivity.this, "is_auto_login", true);
								Preference.getInstance().putSharedPreference(InitActivity.this, "login_type", type);

								RegDevice();

							} catch (JSONException e1) {
								e1.printStackTrace();
								Logger.e(TAG, "Login - JSONException : " + e1.getMessage());
								GoIntroPage();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							GoIntroPage();
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						GoIntroPage();
					}
				}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", "android");
				params.put("device_id",Commons.g_deviceId);
				if(type == 0){
					String emailId = Preference.getInstance().getSharedPreference(InitActivity.this, "email_login_id", "");
					String emailPw = Preference.getInstance().getSharedPreference(InitActivity.this, "email_login_pw", "");
					params.put("email",emailId);
					params.put("password",emailPw);
				}else if(type == 1){
					String accessToken = Preference.getInstance().getSharedPreference(InitActivity.this, "facebook_access_token", "");
					params.put("at",accessToken);
				}else{
					String oauthToken = Preference.getInstance().getSharedPreference(InitActivity.this, "twitter_oauth_token", "");
					String oauthTokenSecret= Preference.getInstance().getSharedPreference(InitActivity.this, "twitter_oauth_token_secret", "");
					params.put("ot",oauthToken);
					params.put("ots",oauthTokenSecret);
				}

				return params;
			}
		};

		// Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * login_type defaults to 0, the token path: a stored mubl_token becomes g_acs and fetches the
	 * user, while an empty or missing token goes to the intro screen. 1 is Facebook, and any other
	 * value is Twitter.
	 */
	private void checkLoginType(){
		int loginType =  Preference.getInstance().getSharedPreference(this, "login_type", 0);
		try {
			if(loginType == 0){
				Commons.g_acs =  Preference.getInstance().getSharedPreference(this, "mubl_token", null);
				if(Utils.isEmpty(Commons.g_acs)){
					GoIntroPage();
				}else{
					getUserInfo();
				}
			}else if(loginType == 1){
				Login(1);
			}else{
				Login(2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * POSTs the acs token, device id and push token. Only a reply with success true opens the main
	 * screen; false, a parse error or a network error take no further step here.
	 */
	protected void RegDevice(){
		String url = "https://home.service.example/api/2.0/user/device";
		StringRequest strReq = new StringRequest(Request.Method.POST,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {

						try {
							JSONObject response = new JSONObject(json);
							boolean success= response.getBoolean("success");
							if(success){
								ShowMainPage();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("platform", "android");
				params.put("acs",Commons.g_acs);
				params.put("device_id",Commons.g_deviceId);

				// The registration id comes from the push SDK started in ConfirmService; a null id
				// is sent as an empty token.
				String regId = AirshakeSDK.shared().getRegistrationId();
				Logger.d(TAG, "RegDevice - regId :" + regId);
				if(regId != null)
					params.put("token", regId);
				else
					params.put("token", "");

				return params;
			}

		};

		// Adding request to request queue
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * finish() removes this startup screen, so Back from the main screen does not return here.
	 */
	private void ShowMainPage(){
		Intent goMain=new Intent(this, MainActivity.class);
		startActivity(goMain);
		finish();
	}

	/**
	 * Checks if the app has permission to write to device storage
	 * If the app does not has permission then the user will be prompted to grant permissions
	 * @param activity
	 */
	public void verifyStoragePermissions(Activity activity) {
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// With write permission already held, the server chain starts now; otherwise it resumes
		// from onRequestPermissionsResult.
		if (permission == PackageManager.PERMISSION_GRANTED) {
			CheckAppService();
		} else {
			ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE:
				// Requires both results granted, in the order of PERMISSIONS_STORAGE. An empty
				// array, such as from a cancelled request, falls to the exit dialog.
				if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					CheckAppService();
				} else {
					// The only button dismisses the dialog and finishes the activity, so startup
					// does not go on without storage access.
					AlertDialog dlg = Dlgs.oneBtnDlg(this, "앱 종료", "외부저장소에 쓰기, 읽기 권한이 없으면 무블카드가 정상적으로 동작하지 않습니다.", "확인",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									finish();
								}
							});

					dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
				}
				break;

			default:
				break;
		}
	}
}
