/*
 * Positions a RhythmVideoAdInternal inside the activity's content frame (android.R.id.content).
 * layoutAd reads width, height, x, y and URL from the query of the params string, scales the
 * values by display density and shrinks the result to the display with fitToScreen. When URL is
 * set, it also swaps a new FullscreenWebView into the ad's overlayFrame. resizeAd instead places a
 * requested dp rectangle relative to the ad's current screen position and keeps it inside the
 * content frame. Both end in wrapAdInLayout, which leaves a placeholder in the ad's old parent
 * slot and re-hosts the ad in a touch-consuming overlay on the content frame.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.DeviceUtils;

public final class AdLayoutController {
    /**
     * The ids of the placeholder and the overlay that wrapAdInLayout makes; RhythmVideoAdInternal
     * finds them by these ids.
     */
    final int containerId = 5000;
    final int overlayId = 5010;
    /**
     * The ad being laid out; its context must be an Activity, because layoutAd and fitToScreen
     * cast it to one.
     */
    RhythmVideoAdInternal adView;
    /**
     * URL-shaped string whose query holds the layout keys; layoutAd reads it through
     * AdUrlParser.getQueryParam.
     */
    private String params;
    /**
     * Rebuilt on each resizeAd call from that call's context.
     */
    private ScreenMetrics screenMetrics;
    /**
     * Set by layoutAd: true when the URL query parameter is non-blank.
     */
    boolean useWebView = false;
    private String webUrl = "";
    /**
     * Created by layoutAd when useWebView is set, otherwise left null.
     */
    FullscreenWebView webView = null;

    /**
     * Keeps navigation inside the web view: because shouldOverrideUrlLoading returns false, the
     * WebView loads each URL itself.
     */
    final class AdWebViewClient extends WebViewClient {
        private AdWebViewClient() {
        }

        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
        }

        public final void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }
    }

    /**
     * Each pixel Rect has a dp twin, which convertToDp fills from it.
     */
    final class ScreenMetrics {
        final Rect adRect;
        final Rect adRectDp;
        private final Context appContext;
        final Rect currentRect;
        final Rect currentRectDp;
        private final float density;
        final Rect parentRect;
        final Rect parentRectDp;
        final Rect screenRect;
        final Rect screenRectDp;

        ScreenMetrics(Context appContext, float density) {
            // Keeps the application context rather than the caller's, which may be an activity.
            this.appContext = appContext.getApplicationContext();
            this.density = density;
            this.screenRect = new Rect();
            this.screenRectDp = new Rect();
            this.parentRect = new Rect();
            this.parentRectDp = new Rect();
            this.adRect = new Rect();
            this.adRectDp = new Rect();
            this.currentRect = new Rect();
            this.currentRectDp = new Rect();
        }

        final void convertToDp(Rect pixelRect, Rect dpRect) {
            // Divides each edge by the current display density and adds 0.5 before truncating,
            // which rounds non-negative values to the nearest dp: right = 1080 px at density 2.75
            // gives 392.7 + 0.5, stored as 393.
            dpRect.set((int) ((((float) pixelRect.left) / this.appContext.getResources().getDisplayMetrics().density) + 0.5f), (int) ((((float) pixelRect.top) / this.appContext.getResources().getDisplayMetrics().density) + 0.5f), (int) ((((float) pixelRect.right) / this.appContext.getResources().getDisplayMetrics().density) + 0.5f), (int) ((((float) pixelRect.bottom) / this.appContext.getResources().getDisplayMetrics().density) + 0.5f));
        }
    }

    /**
     * Requested position and size in the units of the params query, before density scaling.
     */
    static final class AdBounds {
        public int x;
        public int y;
        public int width;
        public int height;

        public AdBounds() {
        }
    }

    public AdLayoutController(String params, RhythmVideoAdInternal adView) {
        this.params = params;
        this.adView = adView;
    }

    /**
     * Requires adView to have a ViewGroup parent. The placeholder takes the ad's layout params and
     * slot, the overlay goes into rootContainer with the given params, and the ad fills the
     * overlay.
     */
    private void wrapAdInLayout(FrameLayout.LayoutParams params, ViewGroup rootContainer) {
        FrameLayout containerLayer = new FrameLayout(this.adView.getContext());
        containerLayer.setId(containerId);
        containerLayer.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams oldLayoutParams = this.adView.getLayoutParams();
        ViewGroup adParent = (ViewGroup) this.adView.getParent();
        int adIndexInParent = 0;
        int childCount = adParent.getChildCount();
        // Stops at the ad's own index, so adIndexInParent equals it: with the ad at child 1 of 3
        // the loop ends with 1. If the ad is not among the children, the result is childCount.
        for (int i = 0; i < childCount && adParent.getChildAt(i) != this.adView; i++) {
            adIndexInParent = i + 1;
        }
        // The tag records the old slot as int[]{index, left, top, right, bottom}, or as
        // int[]{index} when the params carry no margins.
        if (oldLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) this.adView.getLayoutParams();
            containerLayer.setTag(new int[]{adIndexInParent, margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin});
        } else {
            containerLayer.setTag(new int[]{adIndexInParent});
        }
        // Inserting the placeholder at the ad's index pushes the ad up one slot before it is
        // removed, so the placeholder ends in the ad's old position.
        adParent.addView(containerLayer, adIndexInParent, oldLayoutParams);
        // The ad must leave its parent before the overlay can take it; addView throws
        // IllegalStateException for a view that still has a parent.
        adParent.removeView(this.adView);
        FrameLayout overlayLayer = new FrameLayout(this.adView.getContext());
        overlayLayer.setId(overlayId);
        overlayLayer.setBackgroundColor(Color.TRANSPARENT);
        // Consume all touches on the overlay
        overlayLayer.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        overlayLayer.addView(this.adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added as the last child, the overlay draws above the root container's other children.
        rootContainer.addView(overlayLayer, params);
    }

    /**
     * Integer.parseInt throws NumberFormatException if width, height, x or y is present but not an
     * integer.
     */
    protected final void layoutAd() {
        this.useWebView = !DeviceUtils.isBlank(AdUrlParser.getQueryParam(this.params, "URL"));
        ViewGroup rootContainer = getRootContainer();
        float scale = this.adView.getContext().getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams layoutParams = null;
        AdBounds adBounds = null;
        // Bounds are used only when both width and height are present; x and y default to 0 unless
        // both are given.
        if (!(AdUrlParser.getQueryParam(this.params, "width") == null || AdUrlParser.getQueryParam(this.params, "height") == null)) {
            adBounds = new AdBounds();
            adBounds.width = Integer.parseInt(AdUrlParser.getQueryParam(this.params, "width"));
            adBounds.height = Integer.parseInt(AdUrlParser.getQueryParam(this.params, "height"));
            if (AdUrlParser.getQueryParam(this.params, "x") == null || AdUrlParser.getQueryParam(this.params, "y") == null) {
                adBounds.x = 0;
                adBounds.y = 0;
            } else {
                adBounds.x = Integer.parseInt(AdUrlParser.getQueryParam(this.params, "x"));
                adBounds.y = Integer.parseInt(AdUrlParser.getQueryParam(this.params, "y"));
            }
        }
        if (adBounds == null) {
            // Without bounds the ad takes the root container's current pixel size with no margins;
            // a container not yet laid out reports 0 by 0.
            layoutParams = new FrameLayout.LayoutParams(rootContainer.getWidth(), rootContainer.getHeight());
        } else {
            // Subtracting the content frame's top converts y from window to content coordinates,
            // clamped at 0.
            int contentTop = ((Activity) this.adView.getContext()).getWindow().findViewById(android.R.id.content).getTop();
            adBounds.y -= contentTop;
            if (adBounds.y < 0) {
                adBounds.y = 0;
            }
            // Example at density 2 with width=320, height=50, x=10, y=100 and a content top of 50:
            // y becomes 50, the size 640 by 100, leftMargin 20 and topMargin 100.
            layoutParams = new FrameLayout.LayoutParams((int) (((float) adBounds.width) * scale), (int) (((float) adBounds.height) * scale));
            layoutParams.leftMargin = (int) (((float) adBounds.x) * scale);
            layoutParams.topMargin = (int) (((float) adBounds.y) * scale);
        }
        // fitToScreen builds fresh params, recomputing the margins from bounds.x and bounds.y with
        // the same scaling and possibly zeroing them.
        FrameLayout.LayoutParams fitted = fitToScreen(adBounds, layoutParams);
        this.adView.applyLayoutParams(fitted);
        int width = fitted.width;
        int height = fitted.height;
        // The new web view takes the fitted size. Its container replaces adView.webView.container
        // in overlayFrame before the URL loads.
        if (this.useWebView) {
            this.webUrl = AdUrlParser.getQueryParam(this.params, "URL");
            this.webView = new FullscreenWebView(this.adView.getContext());
            this.webView.setWebViewClient(new AdWebViewClient());
            this.webView.setWebChromeClient(new WebChromeClient());
            RelativeLayout.LayoutParams atLayout = new RelativeLayout.LayoutParams(width, height);
            this.webView.setLayoutParams(atLayout);
            this.webView.container.setLayoutParams(atLayout);
            this.adView.overlayFrame.removeView(this.adView.webView.container);
            this.adView.overlayFrame.addView(this.webView.container);
            // The URL loads only after the new container is attached.
            this.webView.loadUrl(this.webUrl);
        }
        // The overlay fills the whole root container; the fitted size and offset already reached
        // the ad through applyLayoutParams.
        wrapAdInLayout(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), rootContainer);
    }

    /**
     * Shrinks the size to fit the display while keeping the aspect ratio. At density 1.0 the
     * content top is taken off the maximum height. The returned params carry the size and the
     * offset as margins; an offset that would push the ad off the screen becomes 0.
     */
    private FrameLayout.LayoutParams fitToScreen(AdBounds bounds, FrameLayout.LayoutParams currentLayoutParams) {
        float scale = this.adView.getContext().getResources().getDisplayMetrics().density;
        Display defaultDisplay = ((WindowManager) this.adView.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point sizePoint = new Point();
        // maxX and maxY start as the default display's size in pixels.
        defaultDisplay.getSize(sizePoint);
        int maxX = sizePoint.x;
        int maxY = sizePoint.y;
        Rect visibleRect = new Rect();
        Activity activity = (Activity) this.adView.getContext();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        int statusBarHeight = activity.getWindow().findViewById(android.R.id.content).getTop();
        if (scale == 1.0f) {
            maxY -= statusBarHeight;
        }
        int width = currentLayoutParams.width;
        int height = currentLayoutParams.height;
        int xPadding = 0;
        int yPadding = 0;
        if (bounds != null) {
            xPadding = (int) (((float) bounds.x) * scale);
            yPadding = (int) (((float) bounds.y) * scale);
        }
        // Shrink to the screen keeping the aspect ratio, at most two passes
        int i = 0;
        // Example with maxX 1080, maxY 1920 and a 1440 by 720 size (ratio 0.5): the width excess
        // times the ratio is 180 against -600 for height, so width becomes 1080 and height 540,
        // which fits and ends the loop.
        while (width > maxX || height > maxY) {
            float ratio = ((float) height) / ((float) width);
            if (((int) (ratio * ((float) (width - maxX)))) > ((int) (ratio * ((float) (height - maxY))))) {
                width = maxX;
                height = (int) (ratio * ((float) maxX));
            } else {
                height = maxY;
                width = (int) (((float) maxY) / ratio);
            }
            if (++i >= 2) {
                break;
            }
        }
        // Each offset is dropped on its own: a 1000-wide ad with a 200 px left offset on a 1080
        // display gets leftMargin 0 while its top offset may stay.
        if (width + xPadding > maxX) {
            xPadding = 0;
        }
        if (height + yPadding > maxY) {
            yPadding = 0;
        }
        FrameLayout.LayoutParams fitted = new FrameLayout.LayoutParams(width, height);
        fitted.leftMargin = xPadding;
        fitted.topMargin = yPadding;
        return fitted;
    }

    /**
     * Looks up the content frame from the ad's root view; findViewById returns null when that
     * hierarchy has no android.R.id.content.
     */
    final ViewGroup getRootContainer() {
        return (ViewGroup) this.adView.getRootView().findViewById(android.R.id.content);
    }

    /**
     * All four keys width, height, offsetX and offsetY must be integers in dp; a missing or
     * non-numeric one makes Integer.parseInt throw NumberFormatException before any view changes.
     */
    public final void resizeAd(Context context, String params) {
        ViewGroup rootContainer = getRootContainer();
        int requestedWidthDp = Integer.parseInt(AdUrlParser.getQueryParam(params, "width"));
        int requestedHeightDp = Integer.parseInt(AdUrlParser.getQueryParam(params, "height"));
        int requestedOffsetXDp = Integer.parseInt(AdUrlParser.getQueryParam(params, "offsetX"));
        int requestedOffsetYDp = Integer.parseInt(AdUrlParser.getQueryParam(params, "offsetY"));
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.screenMetrics = new ScreenMetrics(context, displayMetrics.density);
        // The rectangles are all in absolute screen pixels, so they can be compared with each
        // other.
        this.screenMetrics.screenRect.set(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        this.screenMetrics.convertToDp(this.screenMetrics.screenRect, this.screenMetrics.screenRectDp);
        int[] location = new int[2];
        rootContainer.getLocationOnScreen(location);
        this.screenMetrics.parentRect.set(location[0], location[1], location[0] + rootContainer.getWidth(), location[1] + rootContainer.getHeight());
        this.screenMetrics.convertToDp(this.screenMetrics.parentRect, this.screenMetrics.parentRectDp);
        this.adView.getLocationOnScreen(location);
        this.screenMetrics.currentRect.set(location[0], location[1], location[0] + this.adView.getWidth(), location[1] + this.adView.getHeight());
        this.screenMetrics.convertToDp(this.screenMetrics.currentRect, this.screenMetrics.currentRectDp);
        this.adView.getLocationOnScreen(location);
        this.screenMetrics.adRect.set(location[0], location[1], location[0] + this.adView.getWidth(), location[1] + this.adView.getHeight());
        this.screenMetrics.convertToDp(this.screenMetrics.adRect, this.screenMetrics.adRectDp);
        int widthPx = dpToPx(requestedWidthDp, context);
        int heightPx = dpToPx(requestedHeightDp, context);
        int offsetXPx = dpToPx(requestedOffsetXDp, context);
        int offsetYPx = dpToPx(requestedOffsetYDp, context);
        // The new rectangle starts at the ad's current screen position moved by the offsets, so
        // offsets are relative to where the ad is now.
        int left = offsetXPx + this.screenMetrics.currentRect.left;
        int top = this.screenMetrics.currentRect.top + offsetYPx;
        Rect requestedRect = new Rect(left, top, left + widthPx, top + heightPx);
        Rect parentRectPx = this.screenMetrics.parentRect;
        // Example with the frame at (0, 75, 1080, 1875), the ad at (0, 300), density 2 and a 300
        // by 250 dp request with offsetY -100: the size is 600 by 500 and top is 300 - 199 = 101,
        // which stays between 75 and 1375. A rectangle larger than the frame is pinned to the
        // frame's left or top edge.
        requestedRect.offsetTo(clamp(parentRectPx.left, requestedRect.left, parentRectPx.right - requestedRect.width()), clamp(parentRectPx.top, requestedRect.top, parentRectPx.bottom - requestedRect.height()));
        FrameLayout.LayoutParams overlayContainerLayout = new FrameLayout.LayoutParams(requestedRect.width(), requestedRect.height());
        // Margins are relative to the content frame, which hosts the overlay; the top in the
        // example becomes 101 - 75 = 26.
        overlayContainerLayout.leftMargin = requestedRect.left - this.screenMetrics.parentRect.left;
        overlayContainerLayout.topMargin = requestedRect.top - this.screenMetrics.parentRect.top;
        // The ad receives its new layout before wrapAdInLayout re-hosts it.
        this.adView.onLayoutChanged(overlayContainerLayout);
        wrapAdInLayout(overlayContainerLayout, rootContainer);
    }

    /**
     * Argument order is (min, value, max); when max is below min, as for a rectangle wider than
     * the frame, min wins.
     */
    private static int clamp(int min, int value, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Adds 0.5 and truncates toward zero, so positive values round to nearest but negative ones do
     * not: -100 dp at density 2 gives -199.5, stored as -199.
     */
    private static int dpToPx(float dp, Context context) {
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }
}
