package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dradania.gshockplus.R;

/**
 * Shows one web page. The extras carry resource ids: "title" and "url" are string resources,
 * "screen_type" is the ScreenType reported for the page.
 */
public class WebViewActivity extends GshockplusActivityBase {

	public WebViewActivity() {
		// NO_DATA is replaced in onCreate by the "screen_type" extra.
		super(ScreenType.NO_DATA, ActivityType.KEEP);
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.activity_web_view);

		Intent intent = getIntent();
		setScreenType((ScreenType) intent.getSerializableExtra("screen_type"));
		// 0 is the default for a missing extra and names no resource, so callers must pass both
		// "title" and "url".
		setTitle(intent.getIntExtra("title", 0));

		WebView webView = (WebView) findViewById(R.id.webview);
		// The "url" extra is a string resource id and is resolved to the address here.
		webView.loadUrl(getString(intent.getIntExtra("url", 0)));
	}
}
