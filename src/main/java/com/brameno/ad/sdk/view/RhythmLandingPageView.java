/*
 * Builds a full-screen landing page: a white frame holding a RhythmWebView above a gray toolbar
 * with back and forward arrows, a load spinner and a Close button. The constructor and setUp both
 * send their work through performOnUiThread, so nothing is built or loaded unless the view's
 * context is an Activity. The constructor's runnable creates and configures the web view, then
 * getMainLayout calls getToolBar and stacks the two. setUp later loads the intent's url extra into
 * that web view. AppWebViewClient feeds page events back to the toolbar, and
 * destroyLandingPageWebView tears the tree down. Each step reports its errors to
 * rhythmVideoAd.reportException when both links of that chain are set.
 */
package com.brameno.ad.sdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

/**
 * The lint check for missing standard view constructors is silenced because this view takes a
 * RhythmVideoAdInternal and is only built in code.
 */
@SuppressLint("ViewConstructor")
public final class RhythmLandingPageView extends FrameLayout {
    /**
     * Null until the constructor's UI-thread runnable has run, for good if the context is not an
     * Activity, and null again after destroyLandingPageWebView; setUp and the arrow listeners
     * check for this.
     */
    public RhythmWebView rhythmWebView = null;
    /**
     * Created by getToolBar; AppWebViewClient shows or hides the spinner and enables the arrows as
     * pages load.
     */
    protected ProgressBar activityIndicator;
    protected Button rightArrow;
    protected Button leftArrow;
    private Context context = null;
    private RelativeLayout toolbar = null;
    private RhythmVideoAdInternal mRhythmVideoAdInternal = null;

    public RhythmLandingPageView(Context context, RhythmVideoAdInternal rhythmVideoAdInternal) {
        super(context);
        this.context = context;
        this.mRhythmVideoAdInternal = rhythmVideoAdInternal;
        setBackgroundColor(Color.WHITE);

        // runOnUiThread runs at once when already on the UI thread and otherwise queues; for a
        // non-Activity context the runnable is dropped and the view stays an empty white frame.
        this.performOnUiThread(new Runnable() {
            public void run() {
                try{
                    rhythmWebView = new RhythmWebView(RhythmLandingPageView.this.context, mRhythmVideoAdInternal);
                    rhythmWebView.setWebViewClient(new RhythmLandingPageView.AppWebViewClient());
                    rhythmWebView.setWebChromeClient(new WebChromeClient() {
                        public void onShowCustomView(View view, CustomViewCallback callback) {
                            try{
                                // Hands the page's fullscreen view, such as HTML5 video, to
                                // RhythmWebView, which swaps it in for the page.
                                rhythmWebView.onShowCustomView(view, callback);
                            } catch (Exception e) {
                                if (null != RhythmLandingPageView.this.mRhythmVideoAdInternal && null != RhythmLandingPageView.this.mRhythmVideoAdInternal.rhythmVideoAd) {
                                    RhythmLandingPageView.this.mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
                                }
                            }
                        }

                        public void onHideCustomView() {
                            try{
                                if(null != rhythmWebView) {
                                    rhythmWebView.onHideCustomView();
                                }
                            } catch (Exception e) {
                                if (null != RhythmLandingPageView.this.mRhythmVideoAdInternal && null != RhythmLandingPageView.this.mRhythmVideoAdInternal.rhythmVideoAd) {
                                    RhythmLandingPageView.this.mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
                                }
                            }
                        }
                    });

                    rhythmWebView.setHorizontalScrollBarEnabled(false);
                    rhythmWebView.setVerticalScrollBarEnabled(true);
                    rhythmWebView.getSettings().setNeedInitialFocus(false);
                    rhythmWebView.getSettings().setUserAgentString(rhythmWebView.getSettings().getUserAgentString());
                    rhythmWebView.getSettings().setJavaScriptEnabled(true);
                    rhythmWebView.getSettings().setLoadWithOverviewMode(true);
                    // No new windows are made, so a link or script asking for one loads here.
                    rhythmWebView.getSettings().setSupportMultipleWindows(false);
                    // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the
                    // guard; with it false, media on the page may start without a tap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        rhythmWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    }

                    // Must come after the web view is created, because getMainLayout uses
                    // rhythmWebView without a null check.
                    getMainLayout();
                } catch(Exception e){
                    // A failure anywhere above may leave rhythmWebView set but never attached; the
                    // report is tagged with the setSettings function name.
                    if(null != mRhythmVideoAdInternal && null != mRhythmVideoAdInternal.rhythmVideoAd){
                        mRhythmVideoAdInternal.rhythmVideoAd.reportException(e,"&Function=setSettings");
                    }
                }
            }
        });
    }

    /**
     * Loads the trimmed url extra into the web view on the UI thread, and only when Util.isNull
     * returns false for it. It does nothing while rhythmWebView is null, so it must run after the
     * constructor's runnable. A missing extra makes trim throw, which is caught and reported with
     * the setUp tag.
     */
    public void setUp(final Intent intent) {
        this.performOnUiThread(new Runnable() {
            public void run() {
                try {
                    String landingPage = intent.getStringExtra("url");
                    RLog.d("=================setUp landingPage=="+landingPage.trim());
                    if (null != rhythmWebView && !Util.isNull(landingPage.trim())) {
                        rhythmWebView.loadUrl(landingPage.trim());
                    }
                }catch(Exception e){
                    if(null != mRhythmVideoAdInternal && null != mRhythmVideoAdInternal.rhythmVideoAd){
                        mRhythmVideoAdInternal.rhythmVideoAd.reportException(e,"&Function=setUp");
                    }
                }
            }
        });
    }

    // Runs only when the view is hosted by an Activity
    private void performOnUiThread(Runnable runnable) {
        // getContext() returns the context the constructor passed to super.
        Context context = this.getContext();
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        }
    }

    /**
     * Adds to this frame a RelativeLayout holding the toolbar, pinned to the bottom, and the web
     * view's wrapper layout, pinned to the top and kept above the toolbar. getToolBar must run
     * first because the ABOVE rule reads toolbar.getId(), which getToolBar sets to 5030. The
     * returned view is the one already added here.
     */
    private View getMainLayout() {
        this.getToolBar();
        RelativeLayout mainLayout = new RelativeLayout(context);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.addView(mainLayout);
        if (null != toolbar) {
            mainLayout.addView(toolbar);
        }

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT - (null != toolbar ? toolbar.getHeight() : 0));
        rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        if (null != toolbar) {
            rp.addRule(RelativeLayout.ABOVE, toolbar.getId());
        }
        rhythmWebView.setLayoutParams(rp);
        rhythmWebView.getLayout().setLayoutParams(rp);

        RelativeLayout layout;
        // Only the wrapper is added; the web view already sits inside it from RhythmWebView's
        // constructor.
        if ((layout = rhythmWebView.getLayout()) != null) {
            mainLayout.addView(layout);
        }
        mainLayout.setBackgroundColor(Color.WHITE);
        return mainLayout;
    }

    /**
     * Builds the toolbar into the toolbar field and returns it, sizing everything from barHeight:
     * 50 density-independent pixels converted to pixels. At density 2.0 that is 100, so each arrow
     * is 100 by 100, the Close button is 90 tall and the spinner is 66 square (100 / 1.5,
     * truncated). The margins of 20 are raw pixels and do not scale.
     */
    private View getToolBar() {

        int barHeight = 50;
        if (null != getResources()) {
            barHeight = (int) (50 * getResources().getDisplayMetrics().density);
        }

        toolbar = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeLayouParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom so the web layout, placed ABOVE it, takes the space over it.
        relativeLayouParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toolbar.setLayoutParams(relativeLayouParams);
        toolbar.setMinimumHeight(barHeight);
        toolbar.setBackgroundColor(Color.rgb(0x58, 0x57, 0x57));

        leftArrow = new ArrowView(context, true);
        // Id 100 lets the right arrow position itself RIGHT_OF this one.
        leftArrow.setId(100);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(barHeight, barHeight);
        llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        llp.addRule(RelativeLayout.CENTER_VERTICAL);
        llp.leftMargin = 20;
        llp.rightMargin = 20;

        leftArrow.setLayoutParams(llp);
        toolbar.addView(leftArrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != rhythmWebView) {
                    // Steps back in page history; the button is enabled only when onPageFinished
                    // found history to go back to.
                    rhythmWebView.goBack();
                }
            }
        });

        rightArrow = new ArrowView(context, false);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(barHeight, barHeight);
        rlp.addRule(RelativeLayout.RIGHT_OF, 100);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.leftMargin = 20;
        rlp.rightMargin = 20;

        rightArrow.setLayoutParams(rlp);
        toolbar.addView(rightArrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != rhythmWebView) {
                    rhythmWebView.goForward();
                }
            }
        });

        // Both start disabled and draw gray until onPageFinished reports history in that
        // direction.
        leftArrow.setEnabled(false);
        rightArrow.setEnabled(false);

        Button closeBtn = new Button(context);
        // Id 101 anchors the spinner, which sits LEFT_OF the Close button.
        closeBtn.setId(101);
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, barHeight - 10);
        clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clp.addRule(RelativeLayout.CENTER_VERTICAL);

        closeBtn.setLayoutParams(clp);
        closeBtn.setText("Close");

        toolbar.addView(closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A host other than BrameNoAdActivity throws ClassCastException here, which
                    // is caught and reported below.
                    BrameNoAdActivity activity = (BrameNoAdActivity) getContext();

                    if (null != activity) {
                        RhythmLandingPageView.this.destroyLandingPageWebView();
                        activity.onBackPressed();
                    }
                } catch (Exception e) {
                    if (null != RhythmLandingPageView.this.mRhythmVideoAdInternal && null != RhythmLandingPageView.this.mRhythmVideoAdInternal.rhythmVideoAd) {
                        RhythmLandingPageView.this.mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
                    }
                }

            }
        });

        activityIndicator = new ProgressBar(context);
        activityIndicator.setIndeterminate(true);
        RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams((int) (barHeight / 1.5), (int) (barHeight / 1.5));
        alp.addRule(RelativeLayout.LEFT_OF, 101);
        alp.addRule(RelativeLayout.CENTER_VERTICAL);

        alp.leftMargin = 20;
        alp.rightMargin = 20;
        activityIndicator.setLayoutParams(alp);

        toolbar.addView(activityIndicator);
        // Stays hidden until onPageStarted shows it; INVISIBLE rather than GONE keeps its space,
        // so the toolbar does not shift.
        activityIndicator.setVisibility(View.INVISIBLE);

        // getMainLayout's ABOVE rule refers to this id.
        toolbar.setId(5030);
        return toolbar;
    }

    /**
     * A transparent Button that draws a triangle instead of text, white when enabled and gray when
     * disabled.
     */
    private static final class ArrowView extends Button {

        private final ShapeDrawable arrow;

        public ArrowView(final Context context, boolean leftarrow) {
            super(context);

            // Triangle in a 10 by 10 box with corners (0,0), (10,5) and (0,10), pointing right.
            Path p = new Path();
            p.moveTo(0, 0);
            p.lineTo(10, 5);
            p.lineTo(0, 10);
            p.lineTo(0, 0);
            if (leftarrow) {
                // mirror the right-pointing triangle horizontally
                final Matrix matrix = new Matrix();
                // Together with the translate, x becomes 10 - x, so the corners move to (10,0),
                // (0,5) and (10,10): pointing left and still inside the box.
                matrix.setScale(-1, 1);
                matrix.postTranslate(10, 0);
                p.transform(matrix);
            }

            // PathShape scales the 10 by 10 box to whatever bounds the drawable is given.
            arrow = new ShapeDrawable(new PathShape(p, 10, 10));
            arrow.getPaint().setColor(Color.WHITE);
            setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Places the arrow in the middle third: a 90 by 90 button gets bounds 30 to 60 on each
            // axis.
            arrow.setBounds(getWidth() / 3, getHeight() / 3, 2 * getWidth() / 3, 2 * getHeight() / 3);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The colour is picked from the enabled state on every draw, so changes made in
            // onPageFinished show on the next redraw.
            if (isEnabled()) {
                arrow.getPaint().setColor(Color.WHITE);
            } else {
                arrow.getPaint().setColor(Color.GRAY);
            }
            arrow.draw(canvas);
        }
    }

    /**
     * Routes page events back to the toolbar: the spinner is visible from onPageStarted until
     * onPageFinished, and the arrows follow the web view's history.
     */
    private final class AppWebViewClient extends WebViewClient {
        public AppWebViewClient() {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            RLog.d("=================onPageStarted==" + url);
            try{
                activityIndicator.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                if (null != RhythmLandingPageView.this.mRhythmVideoAdInternal && null != RhythmLandingPageView.this.mRhythmVideoAdInternal.rhythmVideoAd) {
                    RhythmLandingPageView.this.mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            RLog.d("=================shouldOverrideUrlLoading==" + url);
            if (null != mRhythmVideoAdInternal) {
                // Returning true cancels the navigation when RhythmVideoAdInternal rejects the
                // URL; returning false, including when there is no RhythmVideoAdInternal, lets the
                // web view load it itself.
                if(!mRhythmVideoAdInternal.shouldStartLoadForRequestWithURL(url)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try{
                RLog.d("=================onPageFinished==" + url);
                // The arrow states are refreshed only here, from the history as it stands once a
                // page has finished.
                leftArrow.setEnabled(view.canGoBack());
                rightArrow.setEnabled(view.canGoForward());
                activityIndicator.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                if (null != RhythmLandingPageView.this.mRhythmVideoAdInternal && null != RhythmLandingPageView.this.mRhythmVideoAdInternal.rhythmVideoAd) {
                    RhythmLandingPageView.this.mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
                }
            }
        }

    }

    /**
     * Removes the whole view tree, passes the web view to Util.cleanWebView and drops the
     * reference. After that, setUp and the arrow listeners do nothing, and a second call is a
     * no-op.
     */
    public void destroyLandingPageWebView() {
        if(rhythmWebView != null) {
            this.removeAllViews();
            Util.cleanWebView(rhythmWebView);
            rhythmWebView = null;
        }
    }
}
