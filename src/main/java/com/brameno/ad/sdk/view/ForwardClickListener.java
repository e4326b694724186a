/*
 * Moves the browser's web view forward one history entry when the forward arrow is clicked.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class ForwardClickListener implements View.OnClickListener {
	final AdBrowserView browserView;

	ForwardClickListener(AdBrowserView browserView) {
		this.browserView = browserView;
	}

	public final void onClick(View v) {
		browserView.webView.goForward();
	}
}
