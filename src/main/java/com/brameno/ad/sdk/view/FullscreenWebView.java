/*
 * A web view that wraps itself in a small layout tree so fullscreen content from a page can be
 * swapped in; the owner adds container rather than the web view. showCustomView puts the content
 * in a black frame and hides the web view, and hideCustomView reverses this and notifies the page
 * through the saved callback. Only one custom view is held at a time.
 */
package com.brameno.ad.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public final class FullscreenWebView extends WebView {
	RelativeLayout container;
	private RelativeLayout contentLayout;
	private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private View customView;
	private RelativeLayout outerLayout;
	
	private static final RelativeLayout.LayoutParams fullSizeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	private static FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
	public FullscreenWebView(Context context) {
		super(context);
		container = new RelativeLayout(context);
		outerLayout = new RelativeLayout(context);
		contentLayout = new RelativeLayout(context);
		contentLayout.setLayoutParams(fullSizeParams);
		customViewContainer = new FrameLayout(context);
		centerParams.gravity = Gravity.CENTER;
		customViewContainer.setLayoutParams(centerParams);
		customViewContainer.setBackgroundColor(Color.BLACK);
		customViewContainer.setVisibility(View.GONE);
		
		outerLayout.addView(customViewContainer);
		outerLayout.addView(contentLayout);
		container.addView(outerLayout, fullSizeParams);
		// Adding itself here is what puts the web view under container, through contentLayout and
		// outerLayout.
		contentLayout.addView(this);
	}
	
	public final void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// A second request while one view is shown is refused at once through its own callback,
		// leaving the current view in place.
		if (customView != null) {
			callback.onCustomViewHidden();
			return;
		}
		customViewContainer.addView(view);
		customView = view;
		customViewCallback = callback;
		customViewContainer.setVisibility(View.VISIBLE);
		setVisibility(View.GONE);
	}
	
	public final void hideCustomView() {
		if (customView == null) {
			return;
		}
		
		// Clearing customView before the callback lets a later showCustomView accept new content;
		// the web view is shown again last.
		customView.setVisibility(View.GONE);
		customViewContainer.removeView(customView);
		customView = null;
		customViewContainer.setVisibility(View.GONE);
		customViewCallback.onCustomViewHidden();
		
		setVisibility(View.VISIBLE);
	}
}
