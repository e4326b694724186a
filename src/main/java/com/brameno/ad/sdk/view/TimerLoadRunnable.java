/*
 * When run, stores the URL and millisecond duration on a RhythmTimerView and then loads that URL
 * into its WebView.
 */
package com.brameno.ad.sdk.view;

final class TimerLoadRunnable implements Runnable {

  final RhythmTimerView timerView;
  final String url;
  final int duration;

  TimerLoadRunnable(RhythmTimerView timerView, String url, int duration) {
    this.timerView = timerView;
    this.url = url;
    this.duration = duration;
  }

  @Override
  public void run() {
    // Both fields are set before loadUrl so that onPageFinished sees the matching URL and
    // duration.
    timerView.pageUrl = url;
    timerView.timerDuration = duration;
    timerView.webView.loadUrl(url);
  }
}
