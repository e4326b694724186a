/*
 * When run, records the midpoint tracking event on its owner and then fires
 * RhythmEvent.AdVideoMidpoint with the stored tracking data.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class MidpointTask implements Runnable {
    final String trackingData;
    final RhythmVideoAdInternal owner;

    MidpointTask(RhythmVideoAdInternal owner, String trackingData) {
        this.owner = owner;
        this.trackingData = trackingData;
    }

    public final void run() {
        owner.trackEvent("midpoint");
        owner.fireEvent(RhythmEvent.AdVideoMidpoint, trackingData);
    }
}
