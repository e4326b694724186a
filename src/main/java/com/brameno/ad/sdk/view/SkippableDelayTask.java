/*
 * Runnable that acts only when a skip container exists. If skipping is enabled it schedules skip
 * enabling after the configured delay; otherwise it marks the delay passed and hides the
 * container.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class SkippableDelayTask implements Runnable {

    final RhythmVideoAdInternal ad;

    SkippableDelayTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        if (this.ad.skipContainer != null) {
            if (this.ad.skipEnabled) {
                int delayMillis = 0;
                String delayKey = this.ad.displayAd ? "closeDisplayButtonDelaySeconds" : "skipButtonDelaySeconds";
                if (this.ad.settingsMap.containsKey(delayKey)) {
                    // The setting is parsed as a double and truncated, so 2.7 becomes 2; an absent
                    // key leaves 0.
                    delayMillis = (int) Double.parseDouble(this.ad.settingsMap.get(delayKey));
                }

                this.ad.scheduleSkipEnable(delayMillis);
            } else {
                this.ad.skipDelayPassed = true;
                this.ad.skipContainer.setVisibility(View.GONE);
            }
        }

    }
}
