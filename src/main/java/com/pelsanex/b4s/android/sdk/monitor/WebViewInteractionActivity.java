package com.pelsanex.b4s.android.sdk.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page of a matched interaction.
 */
public class WebViewInteractionActivity extends Activity {

	private static final String EXTRA_URL = "b4s_intent_url";

	public static Intent newStartIntent(Context context, String url) {
		// Started from a notification, so outside any task of the app
		return new Intent(context, WebViewInteractionActivity.class)
				.putExtra(EXTRA_URL, url)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// Links open in this view
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
