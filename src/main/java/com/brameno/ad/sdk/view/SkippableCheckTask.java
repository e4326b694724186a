/*
 * Runnable that decides whether the ad is skippable: display ads are set skippable directly, and
 * video ads ask the VPAID script for their state.
 */
package com.brameno.ad.sdk.view;

public final class SkippableCheckTask implements Runnable {
    final RhythmVideoAdInternal ad;


    public SkippableCheckTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        if (this.ad.displayAd) {
            this.ad.applySkippableState("true");
        } else {
            this.ad.evaluateScript("net.rnmd.vpaid.getAdSkippableState();");
        }

    }
}
