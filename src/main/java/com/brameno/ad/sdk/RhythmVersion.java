package com.brameno.ad.sdk;

/**
 * The SDK's version and whether web contents debugging is on.
 */
public final class RhythmVersion {
    public static final boolean DEBUG = false;
    public static final String SDK_VERSION = "6.4";
}
