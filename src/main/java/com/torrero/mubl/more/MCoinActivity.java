package com.torrero.mubl.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.create.PriceHelpActivity;

/**
 * What M-coins are for, and the way to the price help pages. The app keeps no balance and sells none.
 */
public class MCoinActivity extends StandardActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mcoin);

		TextView ui_txvContent = (TextView) findViewById(R.id.txv_mcoin_content);
		ui_txvContent.setText("영상을 모두 완성한 후 공유하거나 화질 업그레이드 할 때 엠코인을 차감합니다. ");

		TextView ui_txvPriceHelp = (TextView) findViewById(R.id.txv_mcoin_pricehelp);
		ui_txvPriceHelp.setText("요금 안내");
		ui_txvPriceHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MCoinActivity.this, PriceHelpActivity.class));
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
