/*
 * String callback for script results that discards every value it receives.
 */
package com.brameno.ad.sdk.view;

import android.webkit.ValueCallback;

final class EmptyValueCallback implements ValueCallback<String> {
    final RhythmVideoAdInternal ad;

    EmptyValueCallback(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void onReceiveValue(String value) {
    }
}
