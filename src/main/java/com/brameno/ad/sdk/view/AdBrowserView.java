/*
 * Shows web pages in a white frame: a web view fills the space above a gray bottom toolbar holding
 * back and forward arrows, a Close button and a spinner. The constructor posts all view building
 * to the hosting Activity's UI thread, where the web view is set up and createLayout places it.
 * PageStateClient ties the toolbar to page loads, and fullscreen content from pages is handed to
 * FullscreenWebView.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public final class AdBrowserView extends FrameLayout {
	/**
	 * Null until the constructor's UI-thread runnable runs, and again after destroy; the toolbar
	 * listeners read it on every click.
	 */
	public FullscreenWebView webView = null;
	protected Button backButton;
	protected Button forwardButton;
	protected ProgressBar progressBar;
	private Context context = null;
	private RelativeLayout toolbar = null;

	public AdBrowserView(final Context context) {
		super(context);
		this.context = context;
		setBackgroundColor(Color.WHITE);
		// Runs only when the context is an Activity; with any other context no web view or toolbar
		// is built and webView stays null.
		runOnUi(new Runnable() {
			@Override
			public final void run() {
				webView = new FullscreenWebView(AdBrowserView.this.context);
				webView.setWebViewClient(new PageStateClient());
				// Swaps the web view for content a page shows fullscreen, such as video, and
				// restores it when the page ends that.
				webView.setWebChromeClient(new WebChromeClient() {
                    public final void onShowCustomView(View view, CustomViewCallback callback) {
                    	webView.showCustomView(view, callback);
                    }

                    public final void onHideCustomView() {
                    	webView.hideCustomView();
                    }
                });
				webView.setHorizontalScrollBarEnabled(false);
				webView.setVerticalScrollBarEnabled(true);
				webView.getSettings().setNeedInitialFocus(false);
				webView.getSettings().setUserAgentString(
						webView.getSettings().getUserAgentString());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				// No new windows are made, so a link or script asking for one loads here.
				webView.getSettings().setSupportMultipleWindows(false);
				// The setter exists from API 17, so older devices skip it; with it off, page media
				// can start without a tap.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
					webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
				// Comes after the web view exists, since createLayout sets its layout and adds its
				// container.
				createLayout();
			}
		});
	}

	/**
	 * Runs the given runnable on the UI thread if the context is an Activity;
	 * otherwise does nothing.
	 * 
	 * @param runnable
	 *            the code to execute
	 */
	public final void runOnUi(Runnable runnable) {
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(runnable);
		}
	}

	/**
	 * The null check makes a repeat call do nothing; views leave this frame before the web view is
	 * destroyed, and later readers see null.
	 */
	public final void destroy() {
		if (webView != null) {
			removeAllViews();
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * Draws a filled triangle as the button's face, white when enabled and gray when not; skipping
	 * super leaves no text or stock background.
	 */
	final static class ArrowButton extends Button {
		private final ShapeDrawable arrowDrawable;

		public ArrowButton(Context context, boolean back) {
			super(context);
			Path path = new Path();
			path.moveTo(0, 0); // top left of triangle
			path.lineTo(10, 5); // right arrow point
			path.lineTo(0, 10); // bottom left of triangle
			path.lineTo(0, 0); // back to the start
			if (back) {
				// mirror horizontally so the arrow points left
				Matrix matrix = new Matrix();
				// The triangle lives in a 10 by 10 space; scaling by -1 flips x into -10..0 and
				// the translate moves it back, so the tip (10,5) becomes (-10,5) then (0,5).
				matrix.setScale(-1, 1);
				matrix.postTranslate(10, 0);
				path.transform(matrix);
			}
			PathShape pathShape = new PathShape(path, 10, 10); // width and
																// height of the
																// path
			arrowDrawable = new ShapeDrawable(pathShape);
			arrowDrawable.getPaint().setColor(Color.WHITE);
			setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		protected final void onLayout(boolean changed, int left, int top,
				int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// Keeps the arrow in the middle third each way; a 150 px wide button draws it from x
			// 50 to 100.
			arrowDrawable.setBounds(getWidth() / 3, getHeight() / 3, 2 * getWidth() / 3, 2 * getHeight() / 3);
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			if (isEnabled()) {
				arrowDrawable.getPaint().setColor(Color.WHITE);
			} else {
				arrowDrawable.getPaint().setColor(Color.GRAY);
			}
			arrowDrawable.draw(canvas);
		}
	}

	/**
	 * Its callbacks touch toolbar views that createLayout builds in the same runnable that
	 * installs this client.
	 */
	final class PageStateClient extends WebViewClient {
		private PageStateClient() {
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every followed link loading in this web view.
			return false;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After each finished page the arrows follow the history, so back lights up only once
			// there is a page to return to.
			backButton.setEnabled(view.canGoBack());
			forwardButton.setEnabled(view.canGoForward());
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	private final View createLayout() {
		// 50 dp in pixels; the compound multiply truncates, so density 1.5 gives 75 and 2.0 gives
		// 100. Without resources it stays 50 px.
		int size = 50;
		if (getResources() != null) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			size *= metrics.density;
		}

		final RelativeLayout toolbar = new RelativeLayout(context);
		{
			RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			toolbar.setLayoutParams(toolbarParams);
			toolbar.setMinimumHeight(size);
			toolbar.setBackgroundColor(0xFF585757);

			this.backButton = new ArrowButton(context, true);
			{
				// Lets the forward button's RIGHT_OF rule find this button; it must not clash with
				// another ID in the toolbar.
				backButton.setId(100);
				RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
						size, size);
				backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				backParams.addRule(RelativeLayout.CENTER_VERTICAL);
				backParams.leftMargin = 20;
				backParams.rightMargin = 20;
				backButton.setLayoutParams(backParams);
				toolbar.addView(backButton);
				backButton.setOnClickListener(new BackClickListener(this));
			}

			this.forwardButton = new ArrowButton(context, false);
			{
				RelativeLayout.LayoutParams forwardParams = new RelativeLayout.LayoutParams(
						size, size);
				forwardParams.addRule(RelativeLayout.RIGHT_OF, 100);
				forwardParams.addRule(RelativeLayout.CENTER_VERTICAL);
				forwardParams.leftMargin = 20;
				forwardParams.rightMargin = 20;
				forwardButton.setLayoutParams(forwardParams);
				toolbar.addView(forwardButton);
				forwardButton.setOnClickListener(new ForwardClickListener(this));
			}
			// No history exists yet; onPageFinished enables them when it does.
			backButton.setEnabled(false);
			forwardButton.setEnabled(false);

			Button closeButton = new Button(context);
			{
				// The progress bar's LEFT_OF rule points at this ID, placing the spinner left of
				// Close.
				closeButton.setId(101);
				RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, size - 10);
				closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
				closeButton.setLayoutParams(closeParams);
				closeButton.setText("Close");
				toolbar.addView(closeButton);
				closeButton.setOnClickListener(new CloseClickListener(this));
			}
			
			progressBar = new ProgressBar(context);
			{
				progressBar.setIndeterminate(true);
				RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
						(int) (size / 1.5), (int) (size / 1.5));
				progressParams.addRule(RelativeLayout.LEFT_OF, 101);
				progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
				progressParams.leftMargin = 20;
				progressParams.rightMargin = 20;
				progressBar.setLayoutParams(progressParams);
				toolbar.addView(progressBar);
				progressBar.setVisibility(View.INVISIBLE);
			}

			// The web view's ABOVE rule uses this ID so the page ends where the toolbar starts.
			toolbar.setId(5030);
		}
		
		final RelativeLayout layout = new RelativeLayout(context);
		{
			layout
					.setLayoutParams(new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(layout);
			layout.addView(toolbar);

			android.widget.RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, AdBrowserView.LayoutParams.MATCH_PARENT
							- toolbar.getHeight());
			webViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			webViewParams.addRule(RelativeLayout.ABOVE, toolbar.getId());

			webView.setLayoutParams(webViewParams);
			// The same params go on the container, which is what gets added: the web view already
			// sits inside the container's tree from its own constructor, so adding it directly
			// would throw for having a parent.
			webView.container.setLayoutParams(webViewParams);
			layout.addView(webView.container);
			layout.setBackgroundColor(0XFFFFFFFF);
		}
		this.toolbar = toolbar;
		return layout;
	}
}
