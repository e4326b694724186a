/*
 * Runnable that resets the ad's expand state to DEFAULT and sends the MRAID properties script
 * built from it.
 */
package com.brameno.ad.sdk.view;

final class MraidPropertiesTask implements Runnable {
    final RhythmVideoAdInternal ad;

    MraidPropertiesTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        this.ad.expandState = RhythmVideoAdInternal.ExpandState.DEFAULT;
        // The state name is lowercased, so DEFAULT is sent as 'default'. Ready and viewable are
        // always true, and the screen size fills expandWidth and expandHeight.
        String script = String.format("mraid.internal.setProperties({ready:%s,viewable:%s,placementType:'%s',state:'%s',expandWidth: '%s',expandHeight: '%s',%s});", true, true, RhythmVideoAdInternal.getPlacementType(), this.ad.expandState.name().toLowerCase(), String.valueOf(this.ad.screenWidth), String.valueOf(this.ad.screenHeight), this.ad.formatAdPosition(this.ad.getSavedPosition()));
        this.ad.evaluateScript(script);
    }

}
