/*
 * Shows the progress of a server-side preview render for one mubl, received as events over a WAMP
 * socket, and lets the user produce the final result once a preview exists. onCreate reads the
 * mubl id, wires the views, starts two self-rescheduling handlers (a manual 1–10% progress ticker
 * and a rotating loading tip), then opens the socket. Each socket event is passed to parseEvent on
 * the main thread, which updates the progress text, thumbnail, video area and save button. Save
 * sends the produce request; on success it closes this screen and the edit screen and switches the
 * main screen to fragment 0. onDestroy stops both handlers and the socket.
 */
package com.torrero.mubl.create;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.torrero.mubl.logger.Logger;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.models.MEvent;
import com.torrero.mubl.utils.CornerNetImageView;
import com.torrero.mubl.utils.Utils;

import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampConnection;

import org.json.JSONException;

public class ThemaPreviewActivity extends StandardActivity implements
		View.OnClickListener {

	private static final String TAG = ThemaPreviewActivity.class
			.getSimpleName();
	/**
	 * Created with the activity; connectSocket disconnects it before connecting, and onDestroy
	 * disconnects it again.
	 */
	private Wamp mWampConnection = new WampConnection();
	/**
	 * Set from the filename of the "finish" event and parsed by the play button, so it stays null
	 * until that event has arrived.
	 */
	private String mVideoUrl;
	private String mThumbUrl;
	private int mProgress;
	private int mMublId;
	private TextView mTvPreviewProgress;
	private TextView mTvCancel;
	private TextView mTvSave;
	private TextView mTvSaveOpacity;
	private ViewGroup mVgVideoView;
	private CornerNetImageView mIvThumb;
	private ImageView mIvVideoPlay;
	/**
	 * Three parallel tables of 14 entries indexed by the same counter; the background table
	 * repeats its seven images twice so every tip index has a background.
	 */
	private static final int[] PREVIEW_LOADING_TIP_TEXT = new int[] {
			R.string.edit_preview_loading_tip_01,
			R.string.edit_preview_loading_tip_02,
			R.string.edit_preview_loading_tip_03,
			R.string.edit_preview_loading_tip_04,
			R.string.edit_preview_loading_tip_05,
			R.string.edit_preview_loading_tip_06,
			R.string.edit_preview_loading_tip_07,
			R.string.edit_preview_loading_tip_08,
			R.string.edit_preview_loading_tip_09,
			R.string.edit_preview_loading_tip_10,
			R.string.edit_preview_loading_tip_11,
			R.string.edit_preview_loading_tip_12,
			R.string.edit_preview_loading_tip_13,
			R.string.edit_preview_loading_tip_14 };
	private static final int[] PREVIEW_LOADING_BG_IMAGE = new int[] {
			R.drawable.edit_preview_loading_bg_1,
			R.drawable.edit_preview_loading_bg_2,
			R.drawable.edit_preview_loading_bg_3,
			R.drawable.edit_preview_loading_bg_4,
			R.drawable.edit_preview_loading_bg_5,
			R.drawable.edit_preview_loading_bg_6,
			R.drawable.edit_preview_loading_bg_7,
			R.drawable.edit_preview_loading_bg_1,
			R.drawable.edit_preview_loading_bg_2,
			R.drawable.edit_preview_loading_bg_3,
			R.drawable.edit_preview_loading_bg_4,
			R.drawable.edit_preview_loading_bg_5,
			R.drawable.edit_preview_loading_bg_6,
			R.drawable.edit_preview_loading_bg_7 };

	private static final int[] PREVIEW_LOADING_TIP_IMAGE = new int[] {
			R.drawable.edit_preview_loading_tip_01,
			R.drawable.edit_preview_loading_tip_02,
			R.drawable.edit_preview_loading_tip_03,
			R.drawable.edit_preview_loading_tip_04,
			R.drawable.edit_preview_loading_tip_05,
			R.drawable.edit_preview_loading_tip_06,
			R.drawable.edit_preview_loading_tip_07,
			R.drawable.edit_preview_loading_tip_08,
			R.drawable.edit_preview_loading_tip_09,
			R.drawable.edit_preview_loading_tip_10,
			R.drawable.edit_preview_loading_tip_11,
			R.drawable.edit_preview_loading_tip_12,
			R.drawable.edit_preview_loading_tip_13,
			R.drawable.edit_preview_loading_tip_14 };

	private TextView mTvPreviewLoadingTip;
	private ImageView mIvPreviewLoadingBg;
	private ImageView mIvPreviewLoadingTip;
	/**
	 * Covers the first seconds before real progress arrives: each tick adds 1 and reschedules
	 * itself, so the label counts 1% to 10% over about ten seconds and then stops. Once parseEvent
	 * sees progress above 10 it sets the skip flag, and the ticker stops on its next tick.
	 */
	private Handler mProgressPercentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!mIsSkipManualProgress && mManualProgress < 10) {
				mProgressPercentHandler.sendEmptyMessageDelayed(0, 1000);
				++mManualProgress;
				mTvPreviewProgress.setText(mManualProgress + "%");
			}
		}
	};

	private int mPreviewLoadingCount;

	/**
	 * Rotates the loading tip every 5 seconds. The counter is raised before use, so starting from
	 * 0 it shows indices 1 through 13 and, after showing 13, resets to 0; index 0 is never set
	 * here. It reschedules unconditionally, so only onDestroy's removeMessages stops it.
	 */
	private Handler mPreviewLoadingImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			mPreviewLoadingCount++;

			if (mPreviewLoadingCount <= 13) {
				mTvPreviewLoadingTip
						.setText(PREVIEW_LOADING_TIP_TEXT[mPreviewLoadingCount]);
				mIvPreviewLoadingBg
						.setBackgroundResource(PREVIEW_LOADING_BG_IMAGE[mPreviewLoadingCount]);
				mIvPreviewLoadingTip
						.setBackgroundResource(PREVIEW_LOADING_TIP_IMAGE[mPreviewLoadingCount]);
			}

			if (mPreviewLoadingCount >= 13) {
				mPreviewLoadingCount = 0;
			}

			mPreviewLoadingImageHandler.sendEmptyMessageDelayed(0, 5000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent; the id selects both the socket topic and the
		// produce URL.
		mMublId = intent.getIntExtra("mubl_id", 0);

		setContentView(R.layout.thema_preview_activity);

		mTvPreviewProgress = (TextView) findViewById(R.id.tv_preview_progress);

		mTvCancel = (TextView) findViewById(R.id.tv_cancel);
		mTvCancel.setOnClickListener(this);

		mTvSave = (TextView) findViewById(R.id.tv_save);
		mTvSave.setOnClickListener(this);
		// Stays disabled until parseEvent receives an event whose content is "preview".
		mTvSave.setEnabled(false);

		mTvSaveOpacity = (TextView) findViewById(R.id.tv_save_opacity);

		mVgVideoView = (ViewGroup) findViewById(R.id.vg_video_view);

		mIvThumb = (CornerNetImageView) findViewById(R.id.imv_themadetail_thumb);
		// The thumbnail spans the screen width and is 190 dp tall, converted to pixels for this
		// device.
		int nWidth = Commons.SCREEN_WIDTH;
		int nHeight = Commons.GetPixelValueFromDp(_context, 190f);
		mIvThumb.setSize(nWidth, nHeight);
		mIvThumb.setRound(0);

		mIvVideoPlay = (ImageView) findViewById(R.id.imv_themadetail_play);
		mIvVideoPlay.setOnClickListener(this);

		mTvPreviewLoadingTip = (TextView) findViewById(R.id.tv_preview_loading_tip);

		mIvPreviewLoadingBg = (ImageView) findViewById(R.id.iv_preview_loading_bg);

		mIvPreviewLoadingTip = (ImageView) findViewById(R.id.iv_preview_loading_tip);

		// Both handlers start here and keep reposting message 0 to themselves, which onDestroy
		// removes.
		mProgressPercentHandler.sendEmptyMessageDelayed(0, 1000);
		mPreviewLoadingImageHandler.sendEmptyMessageDelayed(0, 5000);

		connectSocket(mMublId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mProgressPercentHandler.removeMessages(0);
		mPreviewLoadingImageHandler.removeMessages(0);

		mWampConnection.disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Points the global handler in Commons at this activity's handler each time the activity
		// comes back to the front.
		Commons.g_handler = _handler;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels and closes the screen and returns true so the key is consumed; all other
		// keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			setResult(RESULT_CANCELED);
			finish();
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imv_themadetail_play:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(mVideoUrl);
			intent.setDataAndType(uri, "video/*");
			startActivity(intent);
			break;

		case R.id.tv_cancel:
			finish();
			break;

		case R.id.tv_save:
			// Either Volley listener closes the progress dialog; an exception thrown while
			// building the request is only printed.
			ShowProgress(getString(R.string.str_loading));
			try {
				requestProduce();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		}
	}

	private void requestProduce() throws JSONException {
		// The access value from Commons is appended as the acs query parameter.
		String url = "https://api.example/editor/" + mMublId + "/produce";

		url += "?acs=" + Commons.g_acs;

		StringRequest strReq = new StringRequest(Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						CloseProgress();
						Logger.d(TAG, "requestProduce - json : " + json);

						// On success this screen closes, the edit screen closes if it is still
						// alive, and the main screen switches to fragment 0.
						finish();
						
						if(ThemaEditActivity.getActivity() != null)
							ThemaEditActivity.getActivity().finish();
						
						if(MainActivity.getActivity() != null)
							MainActivity.getActivity().ChangeFragment(0);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						CloseProgress();
					}
				});
		// The URL also serves as the request's tag in the application queue.
		MublApplication.getInstance().addToRequestQueue(strReq, url);
	}

	/**
	 * Connects to the editor socket and subscribes to the progress events of
	 * the given mubl; each event is handled on the main thread.
	 *
	 * @param mubl_id
	 */
	private void connectSocket(final int mubl_id) {

		// Disconnecting first drops any earlier connection before a new one is opened.
		mWampConnection.disconnect();
		mWampConnection.connect("ws://api.example:8090",
				new Wamp.ConnectionHandler() {

					@Override
					public void onOpen() {

						// The topic has the form editor/<id>/, for example editor/42/ for mubl 42,
						// and its events are deserialized as MEvent.
						String key = "editor/" + mubl_id + "/";

						mWampConnection.subscribe(key,
								MEvent.class, new Wamp.EventHandler() {

									@Override
									public void onEvent(String topicUri,
											Object event) {

										// parseEvent changes views, so each event is posted to the
										// main looper with no delay, whichever thread delivers it.
										Handler aHandler = new Handler(
												Looper.getMainLooper());
										aHandler.postDelayed(new Runnable() {

											@Override
											public void run() {

												parseEvent(event);
											}

										}, 0);
									}
								});

					}

					@Override
					public void onClose(int code, String reason) {

					}
				});

	}

	/**
	 * Shared with mProgressPercentHandler: the flag stops the 1–10% ticker once real progress
	 * passes 10.
	 */
	private boolean mIsSkipManualProgress;
	private int mManualProgress;

	/**
	 * Handles one event in three steps. First, content "preview" enables save. Second, progress is
	 * either a number, or "finish" (meaning 100 plus a video filename), or otherwise a process
	 * command carrying a thumbnail filename. Third, progress above 10 replaces the manual count.
	 * For example, progress "35" stores 35 and shows 35%, while "finish" stores 100 and reveals
	 * the video area.
	 */
	private void parseEvent(Object event) {
		MEvent evt = (MEvent) event;

		Logger.d(TAG, "evt.key : " + evt.key);
		Logger.d(TAG, "evt.type : " + evt.type);
		Logger.d(TAG, "evt.cmd : " + evt.cmd);
		Logger.d(TAG, "evt.progress : " + evt.progress);
		Logger.d(TAG, "evt.content : " + evt.content);
		Logger.d(TAG, "evt.filename : " + evt.filename);

		try {
			// A null field used here throws; the catch only logs it, so the rest of that event is
			// skipped.
			if (evt.content.equals("preview")) {

				mTvSave.setEnabled(true);
				mTvSaveOpacity.setVisibility(View.GONE);
			}

			if (Utils.isNumeric(evt.progress)) {
				mProgress = Integer.parseInt(evt.progress);
			} else if (evt.progress.equals("finish")) {
				mProgress = 100;

				mVideoUrl = evt.filename;
				mVgVideoView.setVisibility(View.VISIBLE);
			} else if (evt.cmd.equals("process") && evt.filename != null) {

				mThumbUrl = "http://203.0.113.10/res/output/api.example/" + evt.filename;
				ImageLoader imageLoader = MublApplication.getInstance()
						.getImageLoader();
				mIvThumb.setImageUrl(mThumbUrl, imageLoader);
			}

			// Values of 10 or less are not shown, so the label never falls below what the manual
			// ticker can reach.
			if (mProgress > 10) {
				mIsSkipManualProgress = true;
				mTvPreviewProgress.setText(mProgress + "%");
			}

		} catch (Exception e) {
			Logger.d(TAG, "parseEvent - Exception : " + e.getMessage());
		}
	}
}
