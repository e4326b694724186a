/*
 * Wraps a WebView in its own view tree so a fullscreen view requested by the page can take its
 * place. The constructor builds layout, which holds browserFrameLayout; that holds a black
 * fullScreenContainer, hidden at first, and mainView, which contains this web view. Hosts add
 * getLayout() rather than the web view. onShowCustomView and onHideCustomView swap the visibility
 * of the container and the web view, and keep the shown view and its callback between the two
 * calls. Failures are logged and, when rhythmVideoAd is set, reported.
 */
package com.brameno.ad.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.RLog;

public final class RhythmWebView extends WebView {
    private RelativeLayout layout;
    private RelativeLayout browserFrameLayout;
    private RelativeLayout mainView;
    private FrameLayout fullScreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    /**
     * One static params object shared by all instances; it is used both for mainView and when
     * adding the browser frame.
     */
    private static final RelativeLayout.LayoutParams COVER_SCREEN_PARAMS = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    /**
     * Also static and shared; every constructor writes CENTER into its gravity.
     */
    private static FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);

    private RhythmVideoAdInternal mRhythmVideoAdInternal = null;

    public RhythmWebView(Context context, RhythmVideoAdInternal rhythmVideoAdInternal) {
        super(context);
        this.mRhythmVideoAdInternal = rhythmVideoAdInternal;

        layout = new RelativeLayout(context);
        browserFrameLayout = new RelativeLayout(context);
        mainView = new RelativeLayout(context);
        mainView.setLayoutParams(COVER_SCREEN_PARAMS);
        fullScreenContainer = new FrameLayout(context);

        FULL_SCREEN_PARAMS.gravity = Gravity.CENTER;
        fullScreenContainer.setLayoutParams(FULL_SCREEN_PARAMS);
        fullScreenContainer.setBackgroundColor(Color.BLACK);
        fullScreenContainer.setVisibility(View.GONE);

        // The container is added before mainView, so it sits beneath it in drawing order; showing
        // a custom view hides the web view rather than mainView.
        browserFrameLayout.addView(fullScreenContainer);
        browserFrameLayout.addView(mainView);
        layout.addView(browserFrameLayout, COVER_SCREEN_PARAMS);

        // From here on the web view's parent is mainView, so adding it to another parent directly
        // would throw IllegalStateException.
        mainView.addView(this);
    }

    public RelativeLayout getLayout() {
        return layout;
    }

    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        try {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            if (null != view) {
                fullScreenContainer.addView(view);
            }
            // Both are kept for onHideCustomView, which needs the callback to tell the page the
            // view is gone.
            customView = view;
            customViewCallback = callback;
            fullScreenContainer.setVisibility(View.VISIBLE);
            this.setVisibility(View.GONE);
        } catch (Exception e) {
            RLog.d("=================onShowCustomView Exception ==" + e);
            if (null != this.mRhythmVideoAdInternal && null != this.mRhythmVideoAdInternal.rhythmVideoAd) {
                this.mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
            }

        }
    }

    public void onHideCustomView() {
        try {
            // Nothing is shown, so there is nothing to undo; repeated calls return here.
            if (customView == null)
                return;

            customView.setVisibility(View.GONE);
            fullScreenContainer.removeView(customView);

            customView = null;

            fullScreenContainer.setVisibility(View.GONE);
            // The callback is told only after the view has been removed and the container hidden.
            customViewCallback.onCustomViewHidden();

            this.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            RLog.d("=================onHideCustomView Exception ==" + e);
            if (null != this.mRhythmVideoAdInternal && null != this.mRhythmVideoAdInternal.rhythmVideoAd) {
                this.mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
            }
        }

    }
}
