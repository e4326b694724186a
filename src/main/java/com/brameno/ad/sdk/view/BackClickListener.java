/*
 * Steps the browser's web view back one history entry when the back arrow is clicked.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	final AdBrowserView browserView;

	BackClickListener(AdBrowserView browserView) {
		this.browserView = browserView;
	}

	public final void onClick(View v) {
		browserView.webView.goBack();
	}

}
