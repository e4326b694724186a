/*
 * Runnable run when playback starts. It starts playback on the ad, clears the timeout state, marks
 * the ad playing, tracks start and fires AdVideoStart. It then arms the heartbeat and the
 * remaining-time timer, starts the page timer if one was created, and refreshes the timer's
 * visibility.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class StartTask implements Runnable {


    final String data;

    final RhythmVideoAdInternal ad;

    StartTask(RhythmVideoAdInternal ad, String data) {
        this.ad = ad;
        this.data = data;
    }

    public final void run() {
        this.ad.startAdPlayback(this.data);
        // Clears the flag that WebViewLoadTask sets when it schedules the template timeout.
        this.ad.timeoutActive = false;
        this.ad.resetTimeouts();
        this.ad.playState = RhythmVideoAdInternal.PlayState.statePlaying;
        this.ad.trackEvent("start");
        this.ad.fireEvent(RhythmEvent.AdVideoStart, this.data);
        this.ad.scheduleHeartbeat(this.ad.heartbeatTimeoutMillis);
        this.ad.startRemainingTimeTimer();
        if (this.ad.timerView != null && this.ad.timerView.timerCreated) {
            this.ad.timerView.evaluateJs("net.rnmd.startTimer()");
        }

        this.ad.updateTimerVisibility();
    }

}
