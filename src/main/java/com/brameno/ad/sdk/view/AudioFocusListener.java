/*
 * Focus-change callback that holds a reference to the ad but ignores every focus change, because
 * onAudioFocusChange has an empty body.
 */
package com.brameno.ad.sdk.view;

import android.media.AudioManager;

final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final RhythmVideoAdInternal ad;

    AudioFocusListener(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void onAudioFocusChange(int focusChange) {
    }
}
