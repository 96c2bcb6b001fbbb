package com.torrero.mubl;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra. InitActivity goes on with any result (request 10009).
 */
public class LinkActivity extends StandardActivity {

	private WebView ui_wbvPage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link);

		ui_wbvPage = (WebView) findViewById(R.id.wbv_link_page);
		// Links open inside this view, not in a browser.
		ui_wbvPage.setWebViewClient(new WebViewClient());

		String url = getIntent().getStringExtra("url");
		if (url != null)
			ui_wbvPage.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}
}
