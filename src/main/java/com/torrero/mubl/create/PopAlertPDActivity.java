/*
 * Shows a small alert on a transparent, untitled, centred window that keeps the screen on and is
 * sized to Commons.SCREEN_WIDTH by Commons.SCREEN_HEIGHT. The OK view and the Back key both close
 * it. The "more" view opens PriceHelpActivity and then closes this popup.
 */
package com.torrero.mubl.create;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;

public class PopAlertPDActivity extends StandardActivity implements OnClickListener {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
    	getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.pop_alert_pd);
        
        LoadLayout();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// The size is reapplied on every resume, using screen dimensions held in Commons.
    	getWindow().setLayout(Commons.SCREEN_WIDTH, Commons.SCREEN_HEIGHT);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    private void LoadLayout()
	{
    	TextView txtOk = (TextView)findViewById(R.id.txv_pop_alert_ok);
		txtOk.setOnClickListener(this);
		
		TextView txtMore = (TextView)findViewById(R.id.txv_pop_alert_more);
		txtMore.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.txv_pop_alert_ok:
			finish();
			break;
			
		case R.id.txv_pop_alert_more:
			Intent showPrice = new Intent(PopAlertPDActivity.this, PriceHelpActivity.class);
			startActivity(showPrice);
			// Finishing after the launch means Back from the help screen skips this popup and
			// returns to the screen beneath it.
			finish();
			break;
			
		default:
			break;
		}
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		} 
		// Back closes the popup; other keys go on to the system.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
}
