/*
 * Runnable that blocks its own thread for half a second, then reports the ad stopped with an empty
 * message.
 */
package com.brameno.ad.sdk.view;

final class DelayedCloseTask implements Runnable {

    final int delayMs = 500;

    final RhythmVideoAdInternal ad;

    DelayedCloseTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        try {
            // An interrupt only cuts the wait short; onAdStopped still runs.
            Thread.sleep(this.delayMs);
        } catch (InterruptedException e) {
        }

        this.ad.onAdStopped("");
    }
}
