package com.brameno.ad.sdk.view;

import android.view.View;

import com.brameno.ad.sdk.BrameNoAdActivity;

final class CloseClickListener implements View.OnClickListener {
	final AdBrowserView browserView;

	CloseClickListener(AdBrowserView browserView) {
		this.browserView = browserView;
	}

	public final void onClick(View v) {
		// Assumes the view lives in BrameNoAdActivity. Any other context throws
		// ClassCastException.
		BrameNoAdActivity context = (BrameNoAdActivity) browserView.getContext();
		if (context != null) {
			// The WebView is released before the Activity goes back.
			browserView.destroy();
			context.onBackPressed();
		}
	}

}
