package com.brameno.ad.sdk.view;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    final RhythmVideoAdInternal ad;


    CloseClickListener(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void onClick(View v) {
        this.ad.closeByUser();
    }
}
