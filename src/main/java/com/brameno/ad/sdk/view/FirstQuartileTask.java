/*
 * When run, records the firstQuartile tracking event on its owner and then fires
 * RhythmEvent.AdVideoFirstQuartile with the stored tracking data.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class FirstQuartileTask implements Runnable {
    final String trackingData;
    final RhythmVideoAdInternal owner;

    FirstQuartileTask(RhythmVideoAdInternal owner, String trackingData) {
        this.owner = owner;
        this.trackingData = trackingData;
    }

    public final void run() {
        owner.trackEvent("firstQuartile");
        owner.fireEvent(RhythmEvent.AdVideoFirstQuartile, trackingData);
    }
}
