package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class RhythmVideoAdInternal$8 implements Runnable {
    final String trackingData;
    final RhythmVideoAdInternal owner;

    RhythmVideoAdInternal$8(RhythmVideoAdInternal owner, String trackingData) {
        this.owner = owner;
        this.trackingData = trackingData;
    }

    /**
     * Records the first-quartile tracking event first, then fires AdVideoFirstQuartile with the
     * tracking data captured at construction.
     */
    public final void run() {
        owner.trackEvent("firstQuartile");
        RhythmVideoAdInternal.fireEvent(owner, RhythmEvent.AdVideoFirstQuartile, trackingData);
    }
}
