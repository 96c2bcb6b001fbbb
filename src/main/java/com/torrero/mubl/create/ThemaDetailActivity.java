/*
 * Shows the details of one theme, handed over through the shared Commons.g_transObj slot, and
 * leads into editing it. onCreate reads that object first and builds the layout only if the object
 * is an MThema. The layout holds a full-width thumbnail, a play button that opens the theme's
 * media in a video viewer, the title, track and description, and a price shown only when price2 is
 * not 0. Confirming a free theme goes straight to ThemaEditActivity. A priced theme first opens an
 * alert, and the return from that alert continues to the same edit step.
 */
package com.torrero.mubl.create;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.constants.PopCommonAlertActivity;
import com.torrero.mubl.models.MThema;
import com.torrero.mubl.utils.CornerNetImageView;

public class ThemaDetailActivity extends StandardActivity implements View.OnClickListener{

	private MThema		_thema = null;
	
	private CornerNetImageView 		ui_imvThumb = null;
	private	ImageView				ui_imvPlay = null;
	
	MediaController		_controller				= null;
	
	private TextView 		ui_txvTitle = null;
	private TextView 		ui_txvTrack = null;
	
	private TextView		ui_txvDescryption = null;
	private TextView 		ui_txvDot = null;
	private TextView		ui_txvPrice = null;
	private ImageView		ui_imvPrice = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thema_detail_activity);
		
		InitActivity();		
		// finish() does not stop onCreate, so this return keeps LoadLayout from reading a null
		// theme.
		if(_thema == null)
			return;
		LoadLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void InitActivity()
	{
		try {
			// A non-MThema object throws ClassCastException, which is caught, leaving _thema null
			// so the activity finishes.
			_thema = (MThema)Commons.g_transObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(_thema == null)
			finish();
	}
	
	private void LoadLayout()
	{
		ui_imvThumb = (CornerNetImageView)findViewById(R.id.imv_themadetail_thumb);
		int nWidth = Commons.SCREEN_WIDTH;
		// The thumbnail spans the screen width and is 190 dp tall, converted to pixels; a round of
		// 0 gives it square corners.
		int nHeight = Commons.GetPixelValueFromDp(_context, 190);
		ui_imvThumb.setSize(nWidth, nHeight);
		ui_imvThumb.setRound(0);		
		
		ImageLoader imageLoader = MublApplication.getInstance().getImageLoader();
		// Server paths are relative, so the same fixed host prefix is added here and for the media
		// URL, and spaces are stripped from the joined string.
		String thumbpath = "http://app.example"+_thema.thumb;
		thumbpath = Commons.RemoveSpaceInString(thumbpath);		
		ui_imvThumb.setImageUrl(thumbpath, imageLoader);

		
		ui_imvPlay = (ImageView)findViewById(R.id.imv_themadetail_play);
		ui_imvPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {											
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse("http://app.example"+Commons.RemoveSpaceInString(_thema.media));
				// A generic view action with a video MIME type lets the system pick an installed
				// player.
				intent.setDataAndType(uri, "video/*");
				startActivity(intent);				
			}
		});
		
		
		ui_txvTitle = (TextView)findViewById(R.id.txv_themadetail_title);
		ui_txvTrack = (TextView)findViewById(R.id.txv_themadetail_track);
		
		ui_txvDescryption = (TextView)findViewById(R.id.txv_themadetail_descryption);
		ui_txvDot = (TextView)findViewById(R.id.txv_themadetail_title_dot);
		ui_txvPrice = (TextView)findViewById(R.id.txv_themadetail_title_price);
		ui_imvPrice = (ImageView)findViewById(R.id.imv_themadetail_title_price);
		
		UpdateLayout();
	}
	
	private void UpdateLayout()
	{
		ui_txvTitle.setText(_thema.theme_name);
		ui_txvTrack.setText(_thema.track);
		
		ui_txvDescryption.setText(_thema.description);
		
		// A price2 of 0 counts as free and hides the dot, the price text and the icon; any other
		// value is shown as plain text.
		if(_thema.price2 == 0)
		{
			ui_txvDot.setVisibility(View.GONE);
			ui_txvPrice.setVisibility(View.GONE);
			ui_imvPrice.setVisibility(View.GONE);
		}			
		else
		{
			ui_txvPrice.setText(_thema.price2+"");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		
		// Back finishes the activity, with RESULT_CANCELED; other keys go on to the system.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
		case R.id.txv_themadetail_cancel:
			finish();
			break;
			
		case R.id.txv_themadetail_ok:
			if(_thema.price2 != 0 ) {

				Intent showLimitScene = new Intent(ThemaDetailActivity.this, PopCommonAlertActivity.class);
				showLimitScene.putExtra("title", "알림");
				showLimitScene.putExtra("content", "영상을 모두 완성한 후 공유하거나 화질 업그레이드 할 때 엠코인을 차감합니다. ");
				// onActivityResult checks request code 0 to carry on to editing after the alert
				// closes.
				startActivityForResult(showLimitScene, 0);			
			} else {
				GoEditPage();
			}
			break;
			
		}
	}
	
	private void GoEditPage() {
		
		Intent goIntent = new Intent(this, ThemaEditActivity.class);
		// The theme goes back into the same shared slot it was read from, and this activity then
		// finishes so Back does not return here.
		Commons.g_transObj = _thema;
		goIntent.putExtra("project_type", true);
		startActivity(goIntent);
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 0) {
			
			// Proceeds for any result code.
			GoEditPage();
		}
	}

}
