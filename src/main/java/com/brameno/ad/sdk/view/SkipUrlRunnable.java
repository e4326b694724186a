/*
 * Loads a stored URL into a RhythmSkipView's WebView when run, for posting to the UI thread.
 */
package com.brameno.ad.sdk.view;

final class SkipUrlRunnable implements Runnable {

  final RhythmSkipView skipView;
  final String url;

  SkipUrlRunnable(RhythmSkipView view, String url) {
    this.skipView = view;
    this.url = url;
  }

  @Override
  public void run() {
    skipView.webView.loadUrl(url);
  }
}
