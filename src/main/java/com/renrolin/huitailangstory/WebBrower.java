package com.renrolin.huitailangstory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the extra "url" in a WebView, with "Title" as its title and zoom controls when "InZoom".
 */
public class WebBrower extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		WebView web = new WebView(this);
		setContentView(web);
		setTitle(intent.getStringExtra("Title"));
		web.getSettings().setBuiltInZoomControls(intent.getBooleanExtra("InZoom", false));
		// Links open inside this page instead of another browser.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(intent.getStringExtra("url"));
	}
}
