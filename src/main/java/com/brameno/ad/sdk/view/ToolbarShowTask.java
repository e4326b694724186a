/*
 * Runnable that shows the close-button bar when the ad is not playing, then calls stopPlayingCheck
 * on the ad either way.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class ToolbarShowTask implements Runnable {
    final RhythmVideoAdInternal ad;

    ToolbarShowTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        if (ad.playState != RhythmVideoAdInternal.PlayState.statePlaying) {
            ad.closeButtonBar.setVisibility(View.VISIBLE);
        }

        ad.stopPlayingCheck();
    }
}
