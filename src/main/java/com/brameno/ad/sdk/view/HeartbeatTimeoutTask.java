package com.brameno.ad.sdk.view;

import android.view.View;

final class HeartbeatTimeoutTask implements Runnable {
    final RhythmVideoAdInternal ad;

    HeartbeatTimeoutTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        if (ad.heartbeatEnabled) {
            new StringBuilder(" =========== showToolBar() heart beat event did not return within 1 sec======= ").append(ad.bridgeAlive);
            ad.closeButtonBar.setVisibility(View.VISIBLE);
        }
    }
}
