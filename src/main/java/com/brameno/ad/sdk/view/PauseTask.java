/*
 * Runnable that records the pause tracking event and then fires AdPaused with the stored data on
 * the ad.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class PauseTask implements Runnable {

    final String data;


    final RhythmVideoAdInternal ad;

    PauseTask(RhythmVideoAdInternal ad, String data) {
        this.ad = ad;
        this.data = data;
    }

    public final void run() {
        this.ad.trackEvent("pause");
        this.ad.fireEvent(RhythmEvent.AdPaused, this.data);
    }

}
