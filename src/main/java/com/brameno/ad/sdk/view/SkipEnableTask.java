/*
 * Blocks the thread running it for delayMs, then hides the timer overlay, marks the skip delay as
 * passed and refreshes skip visibility.
 */
package com.brameno.ad.sdk.view;

final class SkipEnableTask implements Runnable {


    final int delayMs;
    final RhythmVideoAdInternal ad;

    SkipEnableTask(RhythmVideoAdInternal ad, int delayMs) {
        this.ad = ad;
        this.delayMs = delayMs;
    }

    public final void run() {
        try {
            // An interrupt ends the wait early, and the skip is still enabled.
            Thread.sleep(this.delayMs);
        } catch (InterruptedException e) {
        }

        this.ad.hideTimerOverlay();
        this.ad.skipDelayPassed = true;
        this.ad.updateSkipVisibility();
    }
}
