package com.brameno.ad.sdk.settings;

import com.brameno.ad.sdk.config.ConfigGroup;
import com.brameno.ad.sdk.config.AdZone;
import com.brameno.ad.sdk.config.ConfigRecord;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A place that holds public static settings
 */
public final class AdSettings {
    /**
     * Reads return null until something is assigned; the getters for zonesByEvent, campaigns and
     * extras create an empty container on demand, and getAppValues and getParams return an empty
     * map in place of null.
     */
    public static HashMap<String, String> appValues;

    private static HashMap<String, String> cache;
    private static HashMap<String, Object> extras;

    public static HashMap<String, String> sdkValues;
    public static HashMap<String, HashMap<String, ConfigGroup>> vastTrackingHeaders;
    public static HashMap<String, String> params;

    public static HashMap<String, ArrayList<AdZone>> zonesByEvent;
    public static ArrayList<ConfigRecord> campaigns;

    public static double volume;
    public static double duration;
    public static double adRequestTimeout;
    public static double configFormatVersion;
    public static double nextConfigRequestInterval;

    public static int wrapperLevels;

    public static String adType;
    public static String animationDisplay;
    public static String token;
    public static String iframeTrackingDelegateUrl;
    public static String vastVpaidJs;
    public static String adServer;
    public static String appConfigJson;
    public static String resolvedAppConfigUrl;
    public static String masterConfigJson;
    public static String vpaidTemplateUrl;
    public static String vpaidTemplateUrlOverride;
    public static String masterConfigUrl;
    public static String appConfigUrl;
    public static String trackingUrl;

    public static boolean fullscreen;
    public static boolean isLoaded;

    public static HashMap<String, String> getAppValues() {
        return validateMap(appValues);
    }

    public static HashMap<String, String> getParams() {
        return validateMap(params);
    }

    /**
     * Creates the map on first use, so callers never get null and share one instance until
     * reset().
     */
    public static HashMap<String, ArrayList<AdZone>> getZonesByEvent() {
        if (zonesByEvent == null) {
            zonesByEvent = new HashMap<String, ArrayList<AdZone>>();
        }
        return zonesByEvent;
    }

    /**
     * Creates the list on first use, so callers never get null and share one instance until
     * reset().
     */
    public static ArrayList<ConfigRecord> getCampaigns() {
        if (campaigns == null) {
            campaigns = new ArrayList<ConfigRecord>();
        }
        return campaigns;
    }

    /**
     * Returns the map, or a new empty one in place of null; the field it was read from stays as
     * it is.
     */
    public static HashMap<String, String> validateMap(HashMap<String, String> map) {
        if (map == null) {
            map = new HashMap<String, String>();
        }
        return map;
    }

    public static HashMap<String, Object> getExtras() {
        if (extras == null) {
            extras = new HashMap<String, Object>();
        }
        return extras;
    }

    public static void putExtra(String key, Object value) {
        if (extras == null) {
            extras = new HashMap<String, Object>();
        }
        extras.put(key, value);
    }

    public static void setExtras(HashMap<String, Object> values) {
        if (extras == null) {
            extras = new HashMap<String, Object>();
        }
        extras = values;
    }

    /**
     * Clears maps and lists to null and string settings to "", except vpaidTemplateUrlOverride,
     * which becomes null. The doubles, wrapperLevels and fullscreen keep their values.
     */
    public static void reset() {
        cache = null;
        zonesByEvent = null;
        appValues = null;
        extras = null;
        sdkValues = null;
        vastTrackingHeaders = null;
        params = null;

        campaigns = null;

        vastVpaidJs = adType = animationDisplay = iframeTrackingDelegateUrl = adServer = appConfigJson
                = resolvedAppConfigUrl = masterConfigJson = vpaidTemplateUrl = token = "";
        vpaidTemplateUrlOverride = null;
        isLoaded = false;
    }
}
