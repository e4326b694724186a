/*
 * Holds five static string keys; since the fields are not final, any code can reassign them at run
 * time.
 */
package com.brameno.ad.sdk.util;

public final class ExtraKeys {
    public static String adWebViewKey = "adWebView";
    public static String skipWebViewKey = "skipWebView";
    public static String timerWebViewKey = "timerWebView";
    public static String adDurationKey = "adDuration";
    public static String skippableKey = "skippable";
}
