/*
 * Holds the string keys the SDK shares: tags for the ad, skip and timer web views, bridge and
 * duration keys, and setting names for external and user reporting, server I/O validation and
 * proxy bypass, along with default values for external reporting.
 */
package com.brameno.ad.sdk.util;

public final class RhythmConstants {
    public static String UI_TAG_AD_WEBVIEW = "adWebView";
    public static String UI_TAG_SKIP_WEBVIEW = "skipWebView";
    public static String UI_TAG_TIMER_WEBVIEW = "timerWebView";

    public static String AD_DURATION = "adDuration";
    public static String SKIPPABLE_BRIDGE_KEY = "skippable";

    // External Report Settings
    public static String EXREPORTENABLED = "exReportEnabled";
    public static String EXREPORTURL = "exReportUrl";
    public static String USERREPORTENABLED = "userReportEnabled";
    public static String USERREPORTURL = "userReportUrl";
    public static String EXREPORTSIZELIMIT = "exReportSizeLimit";
    /**
     * Stored as the text "true" rather than a boolean, so it has to be read through string parsing
     * such as Util.parseBooleanValue.
     */
    public static String DEFAULT_EXREPORTENABLED = "true";
    public static String DEFAULT_EXREPORTURL = "http://events.example/msdkevent/img";

    // Server I/O Validation settings
    public static String ENABLE_SERVER_IO_VALIDATOR = "enableServerIOValidator";
    public static String SERVER_IO_VALIDATOR_URL = "serverIOValidatorUrl";
    public static String VALIDATOR_EXPIRE_TIME = "validatorExpireTime";

    public static String BYPASS_PROXY = "bypassProxy";
}
