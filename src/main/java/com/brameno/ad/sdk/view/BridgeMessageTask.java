/*
 * Runnable that forwards the string it was built with to the ad's handleBridgeCall each time it
 * runs.
 */
package com.brameno.ad.sdk.view;

final class BridgeMessageTask implements Runnable {
    final String data;


    final RhythmVideoAdInternal ad;

    BridgeMessageTask(RhythmVideoAdInternal ad, String data) {
        this.ad = ad;
        this.data = data;
    }

    public final void run() {
        this.ad.handleBridgeCall(this.data);
    }

}
