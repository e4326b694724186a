/*
 * Runnable that pushes a new duration into the countdown timer's page script, only when the timer
 * view exists and is created, then always fires AdDurationChange.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class DurationChangeTask implements Runnable {
    final String data;

    final String duration;


    final RhythmVideoAdInternal ad;

    DurationChangeTask(RhythmVideoAdInternal ad, String duration, String data) {
        this.ad = ad;
        this.duration = duration;
        this.data = data;
    }

    public final void run() {
        if (this.ad.timerView != null && this.ad.timerView.timerCreated) {
            // The duration is inserted unquoted, so a value of 30 produces
            // net.rnmd.updateDuration(30).
            this.ad.timerView.evaluateJs((new StringBuilder("net.rnmd.updateDuration(")).append(this.duration).append(")").toString());
        }

        this.ad.fireEvent(RhythmEvent.AdDurationChange, this.data);
    }

}
