/*
 * Presents a centered, transparent-window purchase confirmation showing a coin amount with an
 * optional title and body text. The amount and texts arrive as intent extras read in InitActivity,
 * and LoadLayout puts them on screen and wires the three buttons. The caller receives RESULT_OK
 * only from the confirm button. Cancel and the back key set RESULT_CANCELED, and the detail button
 * opens the price help screen and closes this one.
 */
package com.torrero.mubl.myvideo;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.torrero.mubl.create.PriceHelpActivity;

public class PopPurchaseConfirmActivity extends StandardActivity implements OnClickListener{

	private String _title = null;
	private String _content = null;
	private int _coin = 0;
	
	private TextView ui_txvCoin = null;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This must come before setContentView, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

        getWindow().setFlags(
               WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
               WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        getWindow().setGravity(Gravity.CENTER);
        
		setContentView(R.layout.pop_purchase);   
		InitActivity();
		LoadLayout();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Reapplied on every resume so the window keeps the size stored in Commons.
    	getWindow().setLayout(Commons.SCREEN_WIDTH, Commons.SCREEN_HEIGHT);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
	private void InitActivity(){
		Intent intent = getIntent();
		try{
			// A missing coin extra falls back to 0 through getIntExtra's default value.
			_coin = intent.getIntExtra("coin", 0);
	    } catch(Exception e){
	    	_coin = 0;
	    }
		try
		{
			// A missing title or content stays null, and LoadLayout then keeps the text defined in
			// the layout.
			_title = intent.getStringExtra("title");
		} catch(Exception e){
			_title = null;
		}
		try
		{
			_content = intent.getStringExtra("content");
		} catch(Exception e){
			_content = null;
		}
	}
	
	@SuppressLint("NewApi")
	private void LoadLayout(){
		ui_txvCoin = (TextView) findViewById(R.id.txv_pop_purchase_coin);
		// Concatenating with an empty string turns the number into text. Passing the int alone
		// would be taken as a string resource id.
		ui_txvCoin.setText(_coin + "");
		
		TextView txtView = (TextView) findViewById(R.id.txv_pop_purchase_page_title);
		if(_title != null) txtView.setText(_title);
		
		txtView = (TextView) findViewById(R.id.txv_pop_purchase_page_content);
		if(_content != null) txtView.setText(_content);
		
		txtView = (TextView) findViewById(R.id.txv_pop_purchase_cancel);
		txtView.setOnClickListener(this);
		
		txtView = (TextView) findViewById(R.id.txv_pop_purchase_ok);
		txtView.setOnClickListener(this);
		
		txtView = (TextView) findViewById(R.id.txv_pop_purchase_detail);
		txtView.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.txv_pop_purchase_cancel:
			this.setResult(RESULT_CANCELED);
			finish();
			break;
			
		case R.id.txv_pop_purchase_ok:
			this.setResult(RESULT_OK);
			finish();
			break;
			
		case R.id.txv_pop_purchase_detail:
			Intent showPrice = new Intent(this, PriceHelpActivity.class);
			startActivity(showPrice);

			// Finishing without setResult returns the default RESULT_CANCELED to the caller.
			finish();
			break;
		}
		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_CANCELED);
			finish();
		}
		// The back key is consumed here after cancelling. Every other key goes to the default
		// handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
    

}
