/*
 * Runnable holding one string that hands it to the ad's handleBridgeCall when run, with nothing
 * else done.
 */
package com.brameno.ad.sdk.view;

final class BridgeEventTask implements Runnable {

    final String data;

    final RhythmVideoAdInternal ad;

    BridgeEventTask(RhythmVideoAdInternal ad, String data) {
        this.ad = ad;
        this.data = data;
    }

    public final void run() {
        this.ad.handleBridgeCall(this.data);
    }

}
