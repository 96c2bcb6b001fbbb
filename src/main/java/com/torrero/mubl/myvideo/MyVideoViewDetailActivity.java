/*
 * Loads one video by the id in the SelectedID extra and fills the image, title, story and publish
 * date from the server's mubl object. A settings link opens the settings screen for result with
 * the same id. When that screen returns RESULT_OK, this screen marks its own result as OK and
 * loads the data again. Network errors only close the progress indicator and leave the fields as
 * laid out.
 */
package com.torrero.mubl.myvideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.utils.CornerNetImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One video of an album: picture, title, story and date. Started by MyVideoViewFragment for result
 * with "SelectedID" (the mubl id); its settings screen reads that id as "CurAlbumID".
 */
public class MyVideoViewDetailActivity extends StandardActivity {
	/**
	 * Request code that ties onActivityResult to the settings screen.
	 */
	private final static int REQUEST_CODE_SETTING = 100;

	private CornerNetImageView ui_imvImage = null;
	private TextView ui_txvTitle = null;
	private TextView ui_txvStory = null;
	private TextView ui_txvDate = null;

	/**
	 * Stays 0 when the extra is absent, and the request then asks for mubl 0.
	 */
	private int _mubl_id = 0;

	/**
	 * Set up with the field, so it relies on MublApplication.onCreate having run before this
	 * activity is built.
	 */
	ImageLoader _imageLoader = MublApplication.getInstance().getImageLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myvideo_view_detail);

		_mubl_id = getIntent().getIntExtra("SelectedID", 0);

		LoadLayout();

		ShowProgress(getString(R.string.str_loading));
		LoadData();
	}

	private void LoadLayout() {
		ui_imvImage = (CornerNetImageView) findViewById(R.id.imv_myvideodetail_image);
		// The image box is 334 by 190 dp, turned into pixels for this screen's density; at density
		// 2.0 that is 668 by 380 pixels.
		ui_imvImage.setSize(Commons.GetPixelValueFromDp(_context, 334), Commons.GetPixelValueFromDp(_context, 190));
		ui_imvImage.setRound(5);

		ui_txvTitle = (TextView) findViewById(R.id.txv_myvideodetail_title);
		ui_txvStory = (TextView) findViewById(R.id.txv_myvideodetail_story);
		ui_txvDate = (TextView) findViewById(R.id.txv_myvideodetail_date);

		TextView ui_txvSetting = (TextView) findViewById(R.id.txv_myvideodetail_setting);
		ui_txvSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goSetting = new Intent(_context, MyVideoViewDetailSettingActivity.class);
				goSetting.putExtra("CurAlbumID", _mubl_id);
				startActivityForResult(goSetting, REQUEST_CODE_SETTING);
			}
		});
	}

	private void LoadData() {
		String url = "https://home.example/api/2.0/mubl/"
				+ Integer.toString(_mubl_id) + "?acs=" + Commons.g_acs;

		StringRequest strReq = new StringRequest(Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String json) {
						CloseProgress();
						try {
							// ParseJSON sets title and story before it reads date_publish and
							// image, so if either of those is missing, the first two are already
							// shown when the exception is logged.
							ParseJSON(new JSONObject(json).getJSONObject("mubl"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						CloseProgress();
					}
				});

		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	private void ParseJSON(JSONObject mubl) throws JSONException {
		// A null or empty title is shown as a fixed placeholder text; the description is handled
		// the same way.
		String title = mubl.isNull("title") ? "" : mubl.getString("title");
		if (title.equals(""))
			title = "제목없음";
		String description = mubl.isNull("description") ? "" : mubl.getString("description");
		if (description.equals(""))
			description = "이야기 없음";

		ui_txvTitle.setText(title);
		ui_txvStory.setText(description);
		ui_txvDate.setText(Commons.ChangeDateFormat(mubl.getString("date_publish")));
		ui_imvImage.setImageUrl(Commons.GetImagePathWithSize(mubl.getString("image"), 1), _imageLoader);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SETTING && resultCode == RESULT_OK) {
			// The list behind this screen reloads too.
			setResult(RESULT_OK);
			ShowProgress(getString(R.string.str_loading));
			LoadData();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
