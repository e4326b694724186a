/*
 * Pairs each orientation name (portrait, landscape, none) with the matching Android activity
 * screen-orientation constant, which callers read from mActivityInfoOrientation.
 */
package com.brameno.ad.sdk.util;

import android.content.pm.ActivityInfo;

public enum MraidOrientation {
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    NONE(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    public final int mActivityInfoOrientation;

    private MraidOrientation(final int requestedOrientation) {
        this.mActivityInfoOrientation = requestedOrientation;
    }

}
