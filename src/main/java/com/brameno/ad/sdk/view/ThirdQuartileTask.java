/*
 * Runnable that records the thirdQuartile tracking event and then fires AdVideoThirdQuartile with
 * the stored data, tracking always first.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class ThirdQuartileTask implements Runnable {
    final String data;

    final RhythmVideoAdInternal ad;

    ThirdQuartileTask(RhythmVideoAdInternal ad, String data) {
        this.ad = ad;
        this.data = data;
    }

    public final void run() {
        this.ad.trackEvent("thirdQuartile");
        this.ad.fireEvent(RhythmEvent.AdVideoThirdQuartile, this.data);
    }
}
