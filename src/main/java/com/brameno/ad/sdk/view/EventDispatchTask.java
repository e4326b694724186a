/*
 * Runnable that fires whichever event and data it was built with on the ad, so any event can be
 * deferred as a task.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class EventDispatchTask implements Runnable {

    final String data;
    final RhythmEvent event;
    final RhythmVideoAdInternal ad;

    EventDispatchTask(RhythmVideoAdInternal ad, RhythmEvent event, String data) {
        this.ad = ad;
        this.event = event;
        this.data = data;
    }


    public final void run() {
        ad.fireEvent(this.event, this.data);
    }


}
