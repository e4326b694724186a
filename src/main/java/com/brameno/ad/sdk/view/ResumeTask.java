/*
 * Runnable that resumes the timer view if one exists, then marks the ad as playing.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class ResumeTask implements Runnable {
    final String data;
    final RhythmVideoAdInternal ad;

    ResumeTask(RhythmVideoAdInternal ad, String data) {
        this.ad = ad;
        this.data = data;
    }

    public final void run() {
        if (this.ad.timerView != null) {
            this.ad.timerView.resume();
        }

        // A repeated resume does nothing more; resume is tracked and AdPlaying fired only on a
        // change into statePlaying.
        if (this.ad.playState != RhythmVideoAdInternal.PlayState.statePlaying) {
            this.ad.playState = RhythmVideoAdInternal.PlayState.statePlaying;
            this.ad.trackEvent("resume");
            this.ad.fireEvent(RhythmEvent.AdPlaying, this.data);
        }

    }
}
