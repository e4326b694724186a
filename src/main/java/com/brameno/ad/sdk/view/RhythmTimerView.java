/*
 * Hosts a transparent WebView, sized to the given width and height, that shows a countdown timer
 * for an ad. TimerLoadRunnable records the page URL and duration, then loads the page. When that
 * URL finishes loading, the view calls createTimer with the duration in whole seconds. The page
 * confirms through the rnmdBridgeCalls bridge, which sets timerCreated; only after that do pause,
 * resume and updateRemainingTime forward their calls. Every script call goes through evaluateJs on
 * the hosting Activity's UI thread.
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

public final class RhythmTimerView extends RelativeLayout {

  /**
   * Page script must use exactly this name to reach WebTimerInterface.
   */
  private final String bridgeName = "rnmdBridgeCalls";
  private LinearLayout outerLayout;
  LinearLayout webContainer;
  WebView webView = null;

  /**
   * Set only when the page answers createTimer with return=true. Until then pause, resume and
   * updateRemainingTime do nothing.
   */
  // Set on the bridge thread, read on the UI thread.
  volatile boolean timerCreated = false;
  /**
   * TimerLoadRunnable sets this just before loading. onPageFinished creates the timer only when
   * the finished URL equals it exactly.
   */
  String pageUrl = "";
  /**
   * Held in milliseconds and divided by 1000 before it is passed to the page.
   */
  int timerDuration = 0;
  /**
   * Tracks only what this view last requested, not the page's own state. It keeps pause from
   * sending twice until resume clears it.
   */
  private boolean paused = false;

  int height;
  int width;

  public RhythmTimerView(Context context, int width, int height) {
    super(context);

    this.height = height;
    this.width = width;


    this.outerLayout = new LinearLayout(context);
    this.webContainer = new LinearLayout(context);

    RelativeLayout.LayoutParams lpOuter = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams lpInner = new LinearLayout.LayoutParams(width, height);

    this.outerLayout.setLayoutParams(lpOuter);
    this.webContainer.setLayoutParams(lpInner);

    this.webView = new WebView(context);
    this.webView.setLayoutParams(lpInner);

    this.webContainer.addView(this.webView);
    this.outerLayout.addView(this.webContainer);
    this.setLayoutParams(lpOuter);
    this.addView(this.outerLayout);

    this.webView.addJavascriptInterface(new WebTimerInterface(context),
        bridgeName);

    this.webView.setWebViewClient(new TimerWebViewClient());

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
    this.setBackgroundColor(Color.TRANSPARENT);

    // The tag ExtraKeys.timerWebViewKey marks this as the timer's WebView.
    this.webView.setTag(ExtraKeys.timerWebViewKey);
  }

  final class TimerWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return false;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
      super.onPageFinished(webView, url);

      // Create the timer (in seconds) once the expected page has loaded.
      if (RhythmTimerView.this.pageUrl.equals(url)) {
        // Integer division truncates: 15500 gives "15", and any value below 1000 gives "0".
        String dur = String.valueOf(RhythmTimerView.this.timerDuration / 1000);
        RhythmTimerView.this.evaluateJs("net.rnmd.createTimer(" + dur + ", true)");
      }
    }
  }

  /**
   * Posts r to the hosting Activity's UI thread. If the context is not an Activity, r never runs,
   * so no script reaches the page.
   */
  final void runOnUi(Runnable r) {
    final Context context = getContext();
    if (context instanceof Activity) {
      ((Activity) context).runOnUiThread(r);
    }
  }

  public class WebTimerInterface {

    Context context;

    WebTimerInterface(Context context) {
      this.context = context;
    }

    // Handles calls made by the page's JavaScript through the bridge.
    @JavascriptInterface
    public void onBridgeCalls(String url) {
      // WebView calls this on its own background thread, which is why timerCreated is volatile.
      AdUrlParser.AdEventType adEvent = AdUrlParser.parseEventFromUrl(url);

      if (adEvent != null) {
        switch (adEvent) {
          case createTimer:
            // Only return=true sets the flag, and nothing here clears it. A false or missing value
            // leaves the timer controls inert.
            boolean javascriptReturnVal = Boolean.parseBoolean(AdUrlParser.getQueryParam(url, "return"));
            if (javascriptReturnVal) {
              RhythmTimerView.this.timerCreated = true;
            }
        break;
        default:
        break;
        }
      }
    }
  }

  /**
   * Wraps the script in a javascript: URL and loads it on the UI thread. The text is used
   * unescaped, so callers must pass a complete JavaScript statement.
   */
  final void evaluateJs(final String script) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        RhythmTimerView.this.webView.loadUrl(String.format("javascript:%s", script));
      }
    });
  }

  public final void pause() {
    // The paused check makes repeated pause calls send pauseTimer only once.
    if (timerCreated && !paused) {
      paused = true;
      evaluateJs("net.rnmd.pauseTimer()");
    }
  }

  public final void resume() {
    // Unlike pause, this sends resumeTimer whenever the timer exists, even if the view is not
    // paused.
    if (timerCreated) {
      paused = false;
      evaluateJs("net.rnmd.resumeTimer()");
    }
  }

  public final void updateRemainingTime(String second) {
    if (timerCreated) {
      // second is inserted as-is as the argument, so "12" yields net.rnmd.updateRemainingTime(12).
      // It must already be valid JavaScript.
      evaluateJs("net.rnmd.updateRemainingTime("+second+")");
    }
  }
}
