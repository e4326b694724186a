/*
 * Runnable that records the complete tracking event and then fires AdVideoComplete with the stored
 * data, tracking always before the event.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class CompleteTask implements Runnable {

    final String data;
    final RhythmVideoAdInternal ad;

    CompleteTask(RhythmVideoAdInternal ad, String data) {
        this.ad = ad;
        this.data = data;
    }

    public final void run() {
        this.ad.trackEvent("complete");
        this.ad.fireEvent(RhythmEvent.AdVideoComplete, this.data);
    }

}
