/*
 * Hosts a transparent WebView, sized to the given width and height in pixels, that shows a skip
 * control for a video ad. When a finished page load matches readyUrl, the view asks the page to
 * set up its skip control. It does this by posting a javascript: URL to the UI thread. The page
 * reports back through the rnmdBridgeCalls object. A clickSkip event with skipped=true then either
 * collapses an expanded display ad or skips the ad on the shared RhythmVideoAdInternal.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.brameno.ad.sdk.util.DeviceUtils;
import com.brameno.ad.sdk.util.ExtraKeys;

public final class RhythmSkipView extends RelativeLayout {

  /**
   * Page script must call onBridgeCalls on an object with exactly this name to reach
   * WebSkipInterface.
   */
  private final String bridgeName = "rnmdBridgeCalls";
  /**
   * The bridge reads this ad's displayAd and expandState, then calls collapse or skip on it.
   */
  private RhythmVideoAdInternal videoAd;
  private LinearLayout outerLayout;
  LinearLayout webContainer;
  WebView webView = null;

  /**
   * Compared by exact string equality with each finished URL, so a redirected or altered URL
   * leaves the skip control uninitialised.
   */
  String readyUrl = "";
  int height;
  int width;

  public RhythmSkipView(Context context, RhythmVideoAdInternal videoAd,
      int width, int height) {
    super(context);

    this.height = height;
    this.width = width;

    this.videoAd = videoAd;

    this.outerLayout = new LinearLayout(context);
    this.webContainer = new LinearLayout(context);

    RelativeLayout.LayoutParams lpOuter = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // The same params object sizes both the container and the WebView to the caller's pixel size,
    // while the outer layers only wrap it.
    LinearLayout.LayoutParams lpInner = new LinearLayout.LayoutParams(width, height);

    this.outerLayout.setLayoutParams(lpOuter);
    this.webContainer.setLayoutParams(lpInner);

    this.webView = new WebView(context);
    this.webView.setLayoutParams(lpInner);

    this.webContainer.addView(this.webView);
    this.outerLayout.addView(this.webContainer);
    this.setLayoutParams(lpOuter);
    this.addView(this.outerLayout);

    // The bridge is registered before any page is loaded so the first page's script can see it.
    // JavaScript is enabled below, which the page needs in order to call it.
    this.webView.addJavascriptInterface(new WebSkipInterface(context),
        bridgeName);

    this.webView.setWebViewClient(new SkipWebViewClient());

    this.webView.setHorizontalScrollBarEnabled(false);
    this.webView.setVerticalScrollBarEnabled(false);
    this.webView.setScrollContainer(false);

    this.webView.getSettings().setNeedInitialFocus(false);
    this.webView.getSettings().setUserAgentString(
        this.webView.getSettings().getUserAgentString());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setLoadWithOverviewMode(true);

    DeviceUtils.disableWebDebugging();

    this.webView.setBackgroundColor(Color.TRANSPARENT);

    // The tag ExtraKeys.skipWebViewKey marks this as the skip control's WebView.
    this.webView.setTag(ExtraKeys.skipWebViewKey);
  }

  final class SkipWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning false lets the WebView itself load every navigation instead of passing it to
      // another app.
      return false;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
      super.onPageFinished(webView, url);

      // Initialise the skip control once the expected page has loaded.
      if (url.equals(RhythmSkipView.this.readyUrl)) {
        // This goes through runOnUi, so nothing runs unless the view's context is an Activity.
        runOnUi(new Runnable() {
          @Override
          public void run() {
            RhythmSkipView.this.webView.loadUrl(String.format("javascript:%s", "net.rnmd.initSkip(true)"));
          }
        });
      }
    }
  }

  /**
   * Posts r to the hosting Activity's UI thread. If the context is not an Activity, for example an
   * application context, r never runs.
   */
  final void runOnUi(Runnable r) {
    final Context context = getContext();
    if (context instanceof Activity) {
      ((Activity) context).runOnUiThread(r);
    }
  }

  public class WebSkipInterface {

    Context context;

    WebSkipInterface(Context context) {
      this.context = context;
    }

    // Handles calls made by the page's JavaScript through the bridge.
    @JavascriptInterface
    public void onBridgeCalls(String url) {
      // WebView calls this on its own background thread, not the UI thread. A null event is
      // ignored.
      AdUrlParser.AdEventType adEvent = AdUrlParser.parseEventFromUrl(url);

      if (adEvent != null) {
        switch (adEvent) {
          case clickSkip:
            // parseBoolean is true only for "true", ignoring case. A missing or different value
            // counts as false and nothing happens.
            boolean isClicked = Boolean.parseBoolean(AdUrlParser.getQueryParam(url, "skipped"));
            if (isClicked) {
              RhythmVideoAdInternal ad = RhythmSkipView.this.videoAd;
              // A display ad that is not in the DEFAULT expand state is collapsed. In every
              // other case the ad is skipped.
              if (ad.displayAd && ad.expandState != RhythmVideoAdInternal.ExpandState.DEFAULT) {
            	  ad.collapseIfExpanded();
              }
              else {
            	  ad.skipAd("");
              }
              break;
            }
        break;
        default:
        break;
        }
      }
    }
  }
};
