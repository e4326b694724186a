package com.brameno.ad.sdk.view;

import android.view.View;

import com.brameno.ad.sdk.BrameNoAdActivity;

/**
 * The Close button of the ad (closes the ad by the user) or of AdBrowserView (closes the landing
 * page), depending on which it was built with.
 */
final class CloseClickListener implements View.OnClickListener {
    final RhythmVideoAdInternal ad;
	final AdBrowserView browserView;


    CloseClickListener(RhythmVideoAdInternal ad) {
        this.ad = ad;
        this.browserView = null;
    }

	CloseClickListener(AdBrowserView browserView) {
		this.ad = null;
		this.browserView = browserView;
	}

    public final void onClick(View v) {
        if (this.ad != null) {
            this.ad.closeByUser();
            return;
        }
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
