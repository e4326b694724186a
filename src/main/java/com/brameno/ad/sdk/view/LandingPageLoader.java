/*
 * When run, loads the URL from the intent's "url" extra, with surrounding whitespace trimmed, into
 * the browser's web view.
 */
package com.brameno.ad.sdk.view;

import android.content.Intent;

public final class LandingPageLoader implements Runnable {
	final AdBrowserView browser;
	final Intent intent;

	public LandingPageLoader(AdBrowserView browser, Intent intent) {
		this.browser = browser;
		this.intent = intent;
	}

	@Override
	public final void run() {
		String url = intent.getStringExtra("url");
		browser.webView.loadUrl(url.trim());
	}
}
