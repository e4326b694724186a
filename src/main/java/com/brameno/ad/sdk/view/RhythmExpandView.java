/*
 * Moves an ad view out of its place in the layout into a black, touch-absorbing container on the
 * activity's content view so it can be shown larger, and later puts it back. expand and resize
 * read their settings from query parameters of a string via ClickHandler.getQueryParameters,
 * compute layout params, and then call addToExpandView. addToExpandView leaves a transparent
 * placeholder at the ad's old index, with that index and the ad's margins stored in its tag.
 * collapse finds the placeholder and the container by their fixed ids, reinserts the ad at the
 * stored index with its old margins, and removes both. When the expand string carries a URL
 * parameter, a second web view's layout replaces the VPAID layout until collapse swaps it back.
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
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

@SuppressWarnings("deprecation")
public final class RhythmExpandView{

	/**
	 * Ids that mark the two views this class inserts. addToExpandView checks the background id to
	 * detect an existing expansion, and collapse finds both views with findViewById, so these ids
	 * must not clash with other ids in the same view tree.
	 */
	private final int ID_EXPAND_PLACEHOLDER = 5000;
	private final int ID_EXPAND_BACKGROUND = 5010;
    /**
     * Expand string whose query parameters (URL, width, height, x, y) drive expand; it is fixed at
     * construction.
     */
    private String url;
    RhythmVideoAdInternal rhythmVideoAdInternal ;
    /**
     * Rebuilt by updateMetrics on each resize call and read only by resize.
     */
    private MraidScreenMetrics mScreenMetrics;
    /**
     * Set by each expand call, from whether the URL parameter counts as non-null per Util.isNull.
     * collapse swaps the layouts back only when this is true and a two-part web view exists.
     */
    private boolean isTwoPart = false;
    private String twoPartUrl = "";
	/**
	 * Web view for the second part of the ad. expand creates it, a later expand replaces it, and
	 * cleanUp releases it.
	 */
	private RhythmWebView twoPartWebView = null;

    public RhythmExpandView(String url, RhythmVideoAdInternal internal) {
        this.url = url;
        this.rhythmVideoAdInternal = internal;
    }
    
    
    
    /**
     * Hands the two-part web view to Util.cleanWebView and drops the reference. Call it after
     * collapse, because collapse reads this field to swap the VPAID layout back.
     */
    public final void cleanUp()
    {
    	  Util.cleanWebView(this.twoPartWebView);
		  this.twoPartWebView=null;
    }

    /**
     * Moves the ad view into a background container that absorbs touches, adds that container to
     * viewGroup with layoutParams, and leaves a placeholder in the ad's old slot for collapse. The
     * ad must already have a parent ViewGroup when this runs.
     */
    private void addToExpandView(FrameLayout.LayoutParams layoutParams, ViewGroup viewGroup) {
    	if (rhythmVideoAdInternal == null) {
            return;
        }
        // Already expanded or resized: the background container only takes the new size, so no
        // second placeholder or container is made before collapse.
        ViewGroup expanded = (ViewGroup) rhythmVideoAdInternal.getParent();
        if (expanded != null && expanded.getId() == ID_EXPAND_BACKGROUND) {
            expanded.setLayoutParams(layoutParams);
            return;
        }
        //Create a placeholder
    	FrameLayout placeHolder = new FrameLayout(rhythmVideoAdInternal.getContext());
    	placeHolder.setId(ID_EXPAND_PLACEHOLDER);
        placeHolder.setBackgroundColor(Color.TRANSPARENT);
        
        ViewGroup.LayoutParams layout = rhythmVideoAdInternal.getLayoutParams();
        
        //get the actual parent of the ad view
        ViewGroup parent = (ViewGroup) rhythmVideoAdInternal.getParent();
        int count = parent.getChildCount();
        int index;
        // Finds the ad's child index so the placeholder can go in at that index and the siblings
        // keep their order. If the ad is not found, index ends at count and the placeholder is
        // appended.
        for (index = 0; index < count; index++) {
            View view = parent.getChildAt(index);
            if (view == rhythmVideoAdInternal) {
                break;
            }
        }
        // The tag is {index, left, top, right, bottom}. collapse restores margins only when the
        // tag has more than four entries, so the short {index} form means there are no margins to
        // restore.
        if (layout instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParam = (ViewGroup.MarginLayoutParams) rhythmVideoAdInternal.getLayoutParams();
            int[] viewData = {index, marginLayoutParam.leftMargin,
                    marginLayoutParam.topMargin, marginLayoutParam.rightMargin,
                    marginLayoutParam.bottomMargin};
            placeHolder.setTag(viewData);
        } else {
            //add just the index to the tag
            placeHolder.setTag(new int[]{index});
        }
        // The placeholder takes the ad's own LayoutParams object, so the ad's size and any
        // parent-specific rules keep its slot while it is away; collapse reuses this object. The
        // placeholder is added before the ad is removed, so the ad's index is still valid.
        parent.addView(placeHolder, index, layout);
        
        // The ad must leave its parent before backGround.addView below, because a view can have
        // only one parent.
        parent.removeView(rhythmVideoAdInternal);


        FrameLayout backGround = new FrameLayout(rhythmVideoAdInternal.getContext());
        backGround.setId(ID_EXPAND_BACKGROUND);
        backGround.setBackgroundColor(Color.BLACK);
        // Returning true consumes every touch on the background, so nothing beneath the expanded
        // ad receives it.
        backGround.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                return true;
            }
        });
        
        backGround.addView(rhythmVideoAdInternal, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RLog.d("layoutParams (" + layoutParams.width + ", " + layoutParams.height + ") ");
        
        viewGroup.addView(backGround, layoutParams);
    }

    /**
     * Expands the ad to fill the content view. Its size comes from the width, height, x and y
     * parameters of url; without width or height it uses the content view's current size. Any
     * exception is reported instead of thrown, including a ClassCastException when the ad's
     * context is not an Activity.
     */
    protected final void expand() {
        if (rhythmVideoAdInternal == null) {
            return;
        }

        try{
	        
        	isTwoPart=!Util.isNull(ClickHandler.getQueryParameters(this.url, "URL"));
        	
			ViewGroup viewGroup = getRootView();
			float density = rhythmVideoAdInternal.getContext().getResources().getDisplayMetrics().density;
			
			RhythmExpandViewDimensions expandDimensions = RhythmExpandViewDimensions
					.fromUrl(url);
	
			FrameLayout.LayoutParams layoutParams = null;
			if (expandDimensions == null) {
				if (null != viewGroup) {
					layoutParams = new FrameLayout.LayoutParams(
							viewGroup.getWidth(), viewGroup.getHeight());
				}
	
			} else {
				// Check if the activity is in full screen (if this ad is in full
				// screen mode, then the top of the content
				// area will be at 0) or
				// if it has a title bar then get the correct top of the content
				// area
				int top = ((Activity) rhythmVideoAdInternal.getContext()).getWindow()
						.findViewById(Window.ID_ANDROID_CONTENT).getTop();
	
				// Moves y up by the content area's top offset, so the offset is measured from the
				// content view and not the window, with a floor of 0. Example: y 100 and top 75
				// give 25, which at density 2 becomes a top margin of 50 pixels.
				expandDimensions.y -= top;
				if (expandDimensions.y < 0) {
					expandDimensions.y = 0;
				}
	
				// The parameters are in dips and are scaled by density; for example, width 320 at
				// density 1.5 becomes 480 pixels.
				layoutParams = new FrameLayout.LayoutParams(
						(int) (expandDimensions.width * density),
						(int) (expandDimensions.height * density));
	
				layoutParams.leftMargin = (int) (expandDimensions.x * density);
				layoutParams.topMargin = (int) (expandDimensions.y * density);
			}
	
			if(layoutParams!=null)
			{
				// setExpandLayoutParams and the two-part web view get this bounded size. The
				// margins set above are not carried into the returned params.
				FrameLayout.LayoutParams internalLayoutParams = withinBounds(expandDimensions,layoutParams);
				rhythmVideoAdInternal.setExpandLayoutParams(internalLayoutParams);
				
				int internalWidth = internalLayoutParams.width;
				int internalHeight = internalLayoutParams.height;
				
				if (isTwoPart && this.rhythmVideoAdInternal != null) {
					 this.twoPartUrl=ClickHandler.getQueryParameters(this.url, "URL");
				     
					 // A web view left from an earlier expand is released before the new one
					 // replaces it.
					 if(twoPartWebView!=null){
			    		  Util.cleanWebView(twoPartWebView);
						  twoPartWebView=null;
				      }
					  Context context = this.rhythmVideoAdInternal.getContext();
					  
					twoPartWebView = new RhythmWebView(context, rhythmVideoAdInternal);
					
					    twoPartWebView.setWebViewClient(new AppWebViewClient());
					    
					    twoPartWebView.setWebChromeClient(new WebChromeClient());
					    
					    RelativeLayout.LayoutParams adLayouParms = new RelativeLayout.LayoutParams(internalWidth, internalHeight);
					    
					    // The web view and its layout share one RelativeLayout.LayoutParams
					    // object, sized to the bounded width and height.
					    twoPartWebView.setLayoutParams(adLayouParms);
					    twoPartWebView.getLayout().setLayoutParams(adLayouParms);
					    
					    // swap the VPAID layout for the two-part layout
					    RelativeLayout twoPartLayout = twoPartWebView.getLayout();
					    RelativeLayout vpaidLayout;
					    if (this.rhythmVideoAdInternal.rhythmVpaidAdView != null
					            && (vpaidLayout = this.rhythmVideoAdInternal.rhythmVpaidAdView.getLayout()) != null) {
					        this.rhythmVideoAdInternal.webViewLayout.removeView(vpaidLayout);
					    }
					    if (twoPartLayout != null) {
					        this.rhythmVideoAdInternal.webViewLayout.addView(twoPartLayout);
					    }
					    // Loading starts after the layout is attached, and AppWebViewClient keeps
					    // each navigation inside this web view.
					    twoPartWebView.loadUrl(this.twoPartUrl);
					}
			}
	
			// The container always fills the content view; it is not added with the sized params
			// computed above.
			if (viewGroup != null) {
				layoutParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				addToExpandView(layoutParams, viewGroup);
			}
		}catch (Exception e) {
            if (null != rhythmVideoAdInternal.rhythmVideoAd) {
            	rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
            }
		}
    }

    /**
     * Shrinks the requested size to fit the size reported by the default Display and returns new
     * params that carry only the width and height. The shrink keeps the height-to-width ratio. At
     * density 1 the content area's top offset is also taken off the available height.
     */
    private FrameLayout.LayoutParams withinBounds(RhythmExpandViewDimensions expandDimensions, FrameLayout.LayoutParams layout) {
    	if (rhythmVideoAdInternal == null) {
            return new FrameLayout.LayoutParams (0,0);
        } 
    	
    	float density = rhythmVideoAdInternal.getContext().getResources().getDisplayMetrics().density;
    	
        Display display = ((WindowManager) rhythmVideoAdInternal.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSizePt = new Point();
        display.getSize(screenSizePt);
        int maxWidth = screenSizePt.x;

        int maxHeight = screenSizePt.y;
        
        Rect rectangle = new Rect();
        Window window =  ((Activity) rhythmVideoAdInternal.getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        
        int top = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        
        if(density==1) {
        	maxHeight = maxHeight - top;
        }
        int mWidth = layout.width;
        int mHeight = layout.height;
        int xpad = 0;
        int ypad = 0;
        if (expandDimensions != null) {
        	xpad = (int) (expandDimensions.x *density);
        	ypad = (int) (expandDimensions.y * density);
        }
        
		RLog.d("Max " + maxWidth + ":" + maxHeight + " Curr " + mWidth + ":" + mHeight);

        int counterLoop = 0;
        // shrink to fit the screen, keeping the aspect ratio, at most twice
        while (mWidth > maxWidth || mHeight > maxHeight) {
            // Example: 2000x1000 on a 1080x1920 display gives ratio 0.5, a width excess of 460 and
            // a height excess of -460. The width is capped at 1080 and the height becomes 540,
            // which fits, so the loop ends. The counter stops the loop after two passes whether or
            // not the size then fits.
            float widthAspectRatio = (float) mHeight / mWidth;
            int widthExcess = (int) ((mWidth - maxWidth) * widthAspectRatio);
            int heightExcess = (int) ((mHeight - maxHeight) * widthAspectRatio);
            // Whichever side has the larger scaled overshoot is set to its maximum, and the other
            // side is derived from the ratio.
            if (widthExcess > heightExcess) {
                mWidth = maxWidth;
                mHeight = (int) (maxWidth * widthAspectRatio);
            } else {
                mHeight = maxHeight;
                mWidth = (int) (maxHeight / widthAspectRatio);
            }
            if (++counterLoop >= 2) {
                break;
            }
        }
       
        if (mWidth + xpad > maxWidth) {
        	xpad = 0;
        }
        if (mHeight + ypad > maxHeight) {
        	ypad = 0;
        }
        
        RLog.d("Width:" + mWidth + " Height:" + mHeight + " Xpad:" + xpad + " Ypad:" + ypad);
        return (new FrameLayout.LayoutParams(mWidth, mHeight));
    }

    /**
     * Undoes expand or resize. It swaps the VPAID layout back in the two-part case, takes the ad
     * out of the background container, and reinserts it at its old index with the given default
     * width and height. The content-view lookup and both id lookups run while the ad is still in
     * the container, because a detached view's root view is the view itself.
     */
    protected final void collapse(int default_state_width, int default_state_height) {
		try{
			if (rhythmVideoAdInternal == null) {
	            return;
	        }
	        ViewGroup viewGroup = getRootView();
	    
	
	        // The check on twoPartWebView means a collapse after cleanUp leaves the layouts as
	        // they are.
	        if (isTwoPart && this.twoPartWebView!= null
	                && rhythmVideoAdInternal!= null) {
	              this.rhythmVideoAdInternal.webViewLayout.removeView(this.twoPartWebView.getLayout());
	              RelativeLayout vpaidLayout;
	              if (this.rhythmVideoAdInternal.rhythmVpaidAdView != null
	                      && (vpaidLayout = this.rhythmVideoAdInternal.rhythmVpaidAdView.getLayout()) != null) {
	                  this.rhythmVideoAdInternal.webViewLayout.addView(vpaidLayout);
	              }
	        }
	
	        FrameLayout placeHolder = null;
	        FrameLayout adContainer = null;
	        View rootView = rhythmVideoAdInternal.getRootView();
	        
	        if (rootView != null) {
	           placeHolder = (FrameLayout) rootView.findViewById(ID_EXPAND_PLACEHOLDER);
	           adContainer = (FrameLayout) rootView.findViewById(ID_EXPAND_BACKGROUND);
	        }
	
	        if (adContainer != null) {
	            // The ad must be detached here, or adding it to the placeholder's parent below
	            // would fail because it would still have a parent.
	            adContainer.removeView(rhythmVideoAdInternal);
	        }
	
	        if (viewGroup != null && adContainer != null) {
	            viewGroup.removeView(adContainer);
	        }
	        
	        // This fallback is used only when no placeholder is found, for example when collapse
	        // runs without an earlier expand.
	        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(default_state_width,default_state_height);
	        // The placeholder holds the ad's layout params from before the expand, with their rules.
	        if (placeHolder != null && placeHolder.getLayoutParams() != null) {
	            lp = placeHolder.getLayoutParams();
	            lp.width = default_state_width;
	            lp.height = default_state_height;
	        }
	        rhythmVideoAdInternal.setLayoutParams(lp);
	        FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        rhythmVideoAdInternal.setDefaultLayoutParams(defaultLayoutParams);
	        
	        ViewGroup viewgroup = null;
	        if (placeHolder != null) {
	            viewgroup = (ViewGroup) placeHolder.getParent();
	        }
	        if (viewgroup != null && placeHolder != null) {
	        	int[] viewData = (int[]) placeHolder.getTag();
	            if (viewData != null) {
	                // Inserting at the stored index puts the ad just before the placeholder, which
	                // still holds that slot. Removing the placeholder afterwards returns the ad to
	                // its original position among its siblings.
	                viewgroup.addView(rhythmVideoAdInternal, viewData[0]);
	                //set the margin parameters if needed
	                if (viewData.length > 4
	                        && rhythmVideoAdInternal.getLayoutParams()
	                        instanceof ViewGroup.MarginLayoutParams) {
	                    ViewGroup.MarginLayoutParams marginLayoutParam = (ViewGroup.MarginLayoutParams) rhythmVideoAdInternal.getLayoutParams();
	
	                    if (marginLayoutParam != null) {
	                        marginLayoutParam.leftMargin = viewData[1];
	                        marginLayoutParam.topMargin = viewData[2];
	                        marginLayoutParam.rightMargin = viewData[3];
	                        marginLayoutParam.bottomMargin = viewData[4];
	                    }
	                }
	            }
	            viewgroup.removeView(placeHolder);
	            viewgroup.invalidate();
	        } 
		}catch (Exception e) {
            if (null != rhythmVideoAdInternal.rhythmVideoAd) {
            	rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
            }
            
		}
    }

    /**
     * Returns the activity's content view (android.R.id.content), found from the ad's current root
     * view. Returns null when there is no ad or when that view is not in the ad's tree.
     */
    final ViewGroup getRootView() {
        if (rhythmVideoAdInternal == null) {
            return null;
        }
       
        View contentView = rhythmVideoAdInternal.getRootView();
        if (contentView == null) {
            return null;
        }
        ViewGroup viewGroup = (ViewGroup) contentView.findViewById(android.R.id.content);

        return viewGroup;
    }

	/**
	 * Resizes the ad using width, height, offsetX and offsetY, given in dips in the
	 * resizeProperties query string. A value that fails to parse stays 0 and is reported with its
	 * raw text; a missing value counts as a failure, since Integer.parseInt throws
	 * NumberFormatException for null. The rectangle is placed relative to the ad's current screen
	 * position, kept inside the content view, and passed to addToExpandView, which only updates
	 * the container's size on a repeat resize.
	 */
	public final void resize(Context context, String resizeProperties) {

		try {
			ViewGroup viewGroup = getRootView();
			int width = 0;
			int height = 0;
			int offsetX = 0;
			int offsetY = 0;
			try {
				width = Integer.parseInt(ClickHandler
						.getQueryParameters(resizeProperties, "width"));

			} catch (NumberFormatException ne) {
				if (null != rhythmVideoAdInternal.rhythmVideoAd) {
					rhythmVideoAdInternal.rhythmVideoAd.reportException(ne,
							"width = " + ClickHandler.getQueryParameters(resizeProperties, "width"));
				}
			}

			try {
				height = Integer.parseInt(ClickHandler.getQueryParameters(
						resizeProperties, "height"));
			} catch (NumberFormatException ne) {
				if (null != rhythmVideoAdInternal.rhythmVideoAd) {
					rhythmVideoAdInternal.rhythmVideoAd.reportException(ne,
							"height = " + ClickHandler.getQueryParameters(resizeProperties, "height"));
				}
			}

			try {
				offsetX = Integer.parseInt(ClickHandler.getQueryParameters(
						resizeProperties, "offsetX"));
			} catch (NumberFormatException ne) {
				if (null != rhythmVideoAdInternal.rhythmVideoAd) {
					rhythmVideoAdInternal.rhythmVideoAd.reportException(ne,
							"offsetX = " + ClickHandler.getQueryParameters(resizeProperties, "offsetX"));
				}
			}

			try {
				offsetY = Integer.parseInt(ClickHandler.getQueryParameters(
						resizeProperties, "offsetY"));
			} catch (NumberFormatException ne) {
				if (null != rhythmVideoAdInternal.rhythmVideoAd) {
					rhythmVideoAdInternal.rhythmVideoAd.reportException(ne,
							"offsetY = " + ClickHandler.getQueryParameters(resizeProperties, "offsetY"));
				}
			}

			// Must run before the reads of mScreenMetrics below, because this call replaces it
			// with current positions.
			updateMetrics(context, viewGroup);

			int widthInPixels = dipsToIntPixels(width, context);
			int heightInPixels = dipsToIntPixels(height, context);
			int offsetXInPixels = dipsToIntPixels(offsetX, context);
			int offsetYInPixels = dipsToIntPixels(offsetY, context);

			RLog.d("resize width,height,offsetX,offsetY (" + widthInPixels
					+ ", " + heightInPixels + ", " + offsetXInPixels + ", "
					+ offsetYInPixels + ") ");

			// The new rectangle starts at the ad's screen position plus the offset, all in screen
			// pixels.
			int left = mScreenMetrics.mDefaultAdRect.left + offsetXInPixels;

			int top = mScreenMetrics.mDefaultAdRect.top + offsetYInPixels;

			RLog.d("mScreenMetrics left,top (" + mScreenMetrics.mDefaultAdRect.left + ", "
					+ mScreenMetrics.mDefaultAdRect.top + ") ");

			Rect resizeRect = new Rect(left, top, left + widthInPixels, top
					+ heightInPixels);

			RLog.d("margin rect left,top,right,bottom (" + left + ", " + top
					+ ", " + (left + widthInPixels) + ", " + (top + heightInPixels) + ") ");

			Rect rootViewRect = mScreenMetrics.mRootViewRect;
			// An oversize request is only logged; the clamp below still places it.
			if (resizeRect.width() > rootViewRect.width()
					|| resizeRect.height() > rootViewRect.height()) {
				RLog.d("resizeProperties specified a size (" + width + ", "
						+ height + ") and offset (" + offsetX + ", " + offsetY
						+ ") that doesn't allow the ad to appear within "
						+ "the max allowed size (" + mScreenMetrics.mRootViewRectDips.width()
						+ ", " + mScreenMetrics.mRootViewRectDips.height() + ")");
			}

			// Keeps the left edge inside the content view. Example: with content 0..1080, width
			// 300 and requested left 900, the upper bound is 780, so left becomes 780. When the
			// width is wider than the content view, the upper bound falls below the lower bound
			// and the left edge is pinned to the content view's left.
			left = clampInt(rootViewRect.left, resizeRect.left,
					rootViewRect.right - resizeRect.width());

			top = clampInt(rootViewRect.top, resizeRect.top, rootViewRect.bottom
					- resizeRect.height());

			resizeRect.offsetTo(left, top);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					resizeRect.width(), resizeRect.height());
			// The margins are relative to the content view, because the container is added to it
			// with these params.
			lp.leftMargin = resizeRect.left - mScreenMetrics.mRootViewRect.left;
			lp.topMargin = resizeRect.top - mScreenMetrics.mRootViewRect.top;

			if (rhythmVideoAdInternal != null) {
				rhythmVideoAdInternal.setDisplayStateProperties(lp);
			}

			addToExpandView(lp, viewGroup);

		} catch (Exception e) {
			if (null != rhythmVideoAdInternal.rhythmVideoAd) {
				rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
			}
		}

	}

    /**
     * Math.max is applied last, so when max is below min the result is min.
     */
    private static int clampInt(int min, int value, int max) {
        return Math.max(min, Math.min(value, max));
    }
    
    /**
     * Adds 0.5 before truncating, so non-negative values round to the nearest pixel; for example,
     * 10 dips at density 1.75 is 17.5, which gives 18 pixels. For negative offsets the truncation
     * goes toward zero, so they do not round to nearest in the same way.
     */
    private static int dipsToIntPixels(float dips, Context ctx) {
        return (int) (dips * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
    
    
    /**
     * Rebuilds mScreenMetrics with the display size, the content view's screen rectangle and the
     * ad's screen rectangle, each also stored in dips. The default and current ad rectangles both
     * come from the ad's position at the time of the call. If viewGroup is null, the content view
     * rectangles stay all zeros.
     */
    private void updateMetrics(Context context, ViewGroup viewGroup) {
    	if (rhythmVideoAdInternal == null) {
    		return;
    	}
    	
	    try {
	    	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	        mScreenMetrics = new MraidScreenMetrics(context, metrics.density);
	        mScreenMetrics.mScreenRect.set(0, 0, metrics.widthPixels, metrics.heightPixels);
	        mScreenMetrics.convertToDips(mScreenMetrics.mScreenRect, mScreenMetrics.mScreenRectDips);
	        
	        RLog.d("displayMetrics (" + metrics.widthPixels + ", " + metrics.heightPixels + ") ");

	        // The location array is reused, because getLocationOnScreen overwrites both entries on
	        // each call.
	        int[] location = new int[2];
	        if (viewGroup != null) {
	            viewGroup.getLocationOnScreen(location);

	            mScreenMetrics.mRootViewRect.set(location[0],
	                    location[1],
	                    location[0] + viewGroup.getWidth(),
	                    location[1] + viewGroup.getHeight());
	            mScreenMetrics.convertToDips(mScreenMetrics.mRootViewRect, mScreenMetrics.mRootViewRectDips);
	        }

	        rhythmVideoAdInternal.getLocationOnScreen(location);
	        mScreenMetrics.mDefaultAdRect.set(location[0],
	                location[1],
	                location[0] + rhythmVideoAdInternal.getWidth(),
	                location[1] + rhythmVideoAdInternal.getHeight());
	        mScreenMetrics.convertToDips(mScreenMetrics.mDefaultAdRect, mScreenMetrics.mDefaultAdRectDips);
	        rhythmVideoAdInternal.getLocationOnScreen(location);
	        mScreenMetrics.mCurrentAdRect.set(location[0],
	                location[1],
	                location[0] + rhythmVideoAdInternal.getWidth(),
	                location[1] + rhythmVideoAdInternal.getHeight());
	        mScreenMetrics.convertToDips(mScreenMetrics.mCurrentAdRect, mScreenMetrics.mCurrentAdRectDips);
	    } catch (Exception e) {
	        if (null != rhythmVideoAdInternal.rhythmVideoAd) {
	        	rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
	        }
	        

	    }
    }

	
	/**
	 * Holds the screen, content view and ad rectangles in pixels, each with a copy in dips. The
	 * fields are final references that Rect.set fills in place.
	 */
	final class MraidScreenMetrics 
	{
	    private final Context mContext;
	    private final float mDensity;
	    
	    final Rect mCurrentAdRect;
	
	    final Rect mDefaultAdRect;
	    
	    final Rect mScreenRect;
	
	    final Rect mCurrentAdRectDips;
	
	    final Rect mDefaultAdRectDips;
	
	    final Rect mScreenRectDips;
	
	    final Rect mRootViewRect;
	
	    final Rect mRootViewRectDips;
	
	   
	    /**
	     * MraidScreenMetrics constructor.
	     *
	     * @param context from the view that MraidScreenMetrics is observing.
	     * @param density the density conversion value from the DisplayMetrics class used
	     */
	    MraidScreenMetrics(Context context, float density) {
	        // Keeps the application context, whose resources supply the density that convertToDips
	        // divides by.
	        mContext = context.getApplicationContext();
	        mDensity = density;
	
	        mScreenRect = new Rect();
	        mScreenRectDips = new Rect();
	
	        mRootViewRect = new Rect();
	        mRootViewRectDips = new Rect();
	
	        mCurrentAdRect = new Rect();
	        mCurrentAdRectDips = new Rect();
	
	        mDefaultAdRect = new Rect();
	        mDefaultAdRectDips = new Rect();
	    }
	     /**
	     * Takes a Rect object with pixel values and sets a new Rect object with converted DIP values.
	     *
	     * @param pixelRect Rect object with pixel values
	     * @param dipRect   Rect object to be set with DIP values
	     */
	    void convertToDips(Rect pixelRect, Rect dipRect) {
	    	  // Each edge is divided by density and rounded by adding 0.5 before truncating; for
	    	  // example, 1080 pixels at density 2.625 is about 411.4, which gives 411 dips.
	    	  dipRect.set((int) (pixelRect.left / mContext.getResources().getDisplayMetrics().density + 0.5f),
	                  (int) (pixelRect.top / mContext.getResources().getDisplayMetrics().density + 0.5f),
	                  (int) (pixelRect.right / mContext.getResources().getDisplayMetrics().density + 0.5f),
	                  (int) (pixelRect.bottom / mContext.getResources().getDisplayMetrics().density + 0.5f));
	    }
	}


	/**
	 * Expand geometry parsed from the expand string, in dips; expand scales it by density.
	 */
	private static final class RhythmExpandViewDimensions {
        public int x;
        public int y;
        public int width;
        public int height;

        RhythmExpandViewDimensions() {
        }

        /**
         * Returns null when width or height is absent, which makes expand fall back to the content
         * view's size. A value that fails to parse is logged and left at 0. x and y are read only
         * when both are present; otherwise both are 0.
         */
        protected static RhythmExpandViewDimensions fromUrl(String expandUrl) {
            RhythmExpandViewDimensions expandRect = new RhythmExpandViewDimensions();

            if (ClickHandler.getQueryParameters(expandUrl, "width") == null
                    || ClickHandler.getQueryParameters(expandUrl, "height") == null) {
                return null;
            }
            try {
                expandRect.width = Integer.parseInt(ClickHandler.getQueryParameters(expandUrl, "width"));
            } catch (NumberFormatException e) {
                RLog.d("Exception width " + e);
            }
            try {
                expandRect.height = Integer.parseInt(ClickHandler.getQueryParameters(expandUrl, "height"));
            } catch (NumberFormatException e) {
                RLog.d("Exception height " + e);
            }

           if (ClickHandler.getQueryParameters(expandUrl, "x") == null
                    || ClickHandler.getQueryParameters(expandUrl, "y") == null) {
                expandRect.x = 0;
                expandRect.y = 0;
            } else {
                try {
                    expandRect.x = Integer.parseInt(ClickHandler.getQueryParameters(expandUrl, "x"));
                } catch (NumberFormatException e) {
                    RLog.d("Exception x " + e);
                }
                try {
                    expandRect.y = Integer.parseInt(ClickHandler.getQueryParameters(expandUrl, "y"));
                } catch (NumberFormatException e) {
                    RLog.d("Exception y " + e);
                }
            }

            return expandRect;
        }
    }
	
	 /**
	  * Logs page events for the two-part web view. Returning false from shouldOverrideUrlLoading
	  * lets the web view load each navigation itself.
	  */
	 private final class AppWebViewClient extends WebViewClient {

		  @Override
		  public void onPageStarted(final WebView view, final String url,
		    final Bitmap favicon) {
			  RLog.d("=================expanded onPageStarted ==" + url);
		  }

		  @Override
		  public boolean shouldOverrideUrlLoading(final WebView view,
		    final String url) {
			  RLog.d("=================expanded shouldOverrideUrlLoading ==" + url);
		    return false;
		  }

		  @Override
		  public void onPageFinished(final WebView view, final String url) {
		    super.onPageFinished(view, url);
		    RLog.d("=================expanded onPageFinished ==" + url);
		  }
		}

}
