/*
 * Runnable that shows the close-button bar when it runs, but only while heartbeat checking is
 * enabled on the ad.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class HeartbeatTimeoutTask implements Runnable {
    final RhythmVideoAdInternal ad;

    HeartbeatTimeoutTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        if (ad.heartbeatEnabled) {
            ad.closeButtonBar.setVisibility(View.VISIBLE);
        }
    }
}
