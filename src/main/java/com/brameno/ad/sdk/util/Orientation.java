package com.brameno.ad.sdk.util;

import android.content.pm.ActivityInfo;

/**
 * Holds the ActivityInfo screen orientation to request; parseOrientation returns NONE for text it
 * does not recognize.
 */
public enum Orientation {
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    NONE(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    public final int requestedOrientation;

    Orientation(int requestedOrientation) {
        this.requestedOrientation = requestedOrientation;
    }
}
