package com.brameno.ad.sdk.util;

/**
 * Holds the codes 1, 0 and -1; parseOrientation returns NONE for text it does not recognize.
 */
public enum Orientation {
    PORTRAIT(1),
    LANDSCAPE(0),
    NONE(-1);

    public final int degrees;

    Orientation(int degrees) {
        this.degrees = degrees;
    }
}
