/*
 * Holds the mutable state that ad processing shares: config URLs, the raw master and app config
 * JSON that ServerConfigAPI stores, the parsed maps, and loose config key/value pairs. The fields
 * are public and other classes write them directly, while the getters create empty collections on
 * first use so callers get a non-null container. configLock is static, so a single lock covers
 * every instance; isFullscreen and the single-pair setter hold it around their use of
 * configKeyValuePairs. isFullscreen resolves its flag lazily from the "adMediationTypes" config
 * entry and then caches it.
 */
package com.brameno.ad.sdk.settings;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.config.Headers;
import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data variables that are needed for ad processing. Things like
 * Config data, parameters to spawn ads, things received from server, etc.
 */
public final class RhythmAdParameters {

    public String appConfigUrl; // This is a public variable
    public BrameNoAd mBrameNoAd;

    public String masterConfigUrl;
    /**
     * Overwritten by ServerConfigAPI.parseConfig at app level, and set to "" when a master config
     * loads successfully.
     */
    public String appConfigJsonString;
    public String masterConfigJsonstring;

    public String adType;
    public String vpaidTemplateUrl;
    public String customVpaidUrl;
    public String vastVpaidJs;

    /**
     * Kept as a String so that "" can mean not yet resolved; only that value makes isFullscreen()
     * search the config.
     */
    public String isFullscreen;
    public String animationDisplay;

    public HashMap<String, String> appHashMap;
    public HashMap<String, String> sdkHashMap;
    public ArrayList<AdMediation> adMediationUrls;
    public HashMap<String, String> defaultsHashMap;
    public HashMap<String, String> uiHashMap;

    public HashMap<String, HashMap<String, Headers>> vastTrackingHeaders;
    public HashMap<String, ArrayList<Tracking>> trackingHashMap;

    public boolean isAdInProcess = false;
    public String adTagsUrl;
    public double nextConfigRequestTimeInterval;
    public double configVersion;
    public double adRequestTimeOut;
    public int wrapperLevels;
    public HashMap<String, Object> configKeyValuePairs;
    public String trackingUrl;

    public int tapExpireTime = 0;
    /**
     * Being static, this one lock is shared by all instances of this class.
     */
    public static Object configLock = new Object();
    public String iframeTrackingDelegateUrl;

    public RhythmAdParameters(BrameNoAd brameNoAd) {
        this.mBrameNoAd = brameNoAd;
    }

    /**
     * Creates a new HashMap when the given one is null. The caller stores the returned map.
     *
     * @param hashMap The hashmap to check
     */
    public static HashMap<String, String> initializeHashMap(HashMap<String, String> hashMap) {
        if (hashMap == null) {
            hashMap = new HashMap<String, String>();
        }
        return hashMap;
    }

    /**
     * Getter method to return a valid String
     *
     * @param originalString The string to be checked for validity
     * @return if string is valid then return orginal string, else
     * "" empty string.
     */
    public static String getValidString(String originalString) {
        // For example, null gives "" and "abc" gives "abc"; any value Util.isNull rejects becomes
        // "".
        return Util.isNull(originalString) ? "" : originalString;
    }

    public final HashMap<String, String> getAppHashMap() {
        // The map is created once and kept in the field, so later calls return the same map and
        // updates through it persist; the next three getters follow the same pattern.
        if (appHashMap == null) {
            appHashMap = new HashMap<String, String>();
        }
        return appHashMap;
    }

    public final ArrayList<AdMediation> getAdMediationUrls() {
        if (adMediationUrls == null) {
            adMediationUrls = new ArrayList<AdMediation>();
        }
        return adMediationUrls;
    }

    public final HashMap<String, String> getUiHashMap() {
        if (uiHashMap == null) {
            uiHashMap = new HashMap<String, String>();
        }
        return uiHashMap;
    }

    public final HashMap<String, ArrayList<Tracking>> getTrackingHashMap() {
        if (trackingHashMap == null) {
            trackingHashMap = new HashMap<String, ArrayList<Tracking>>();
        }
        return trackingHashMap;
    }

    public final boolean isFullscreen() {
        // A null field or one already holding a value skips the lookup and goes straight to
        // parsing.
        if (isFullscreen != null && isFullscreen.isEmpty()) {
            synchronized (configLock) {
                if (configKeyValuePairs != null
                        && configKeyValuePairs.containsKey("adMediationTypes")) {
                    Object adMediationTypes = configKeyValuePairs
                            .get("adMediationTypes");
                    if (adMediationTypes != null) {
                        try {
                            String adMediationTypesStr = adMediationTypes
                                    .toString();
                            if (!Util.isNull(adMediationTypesStr)) {
                                JSONObject adMediationTypesObj = new JSONObject(
                                        adMediationTypesStr);
                                JSONObject typeObj;
                                // An invalid adType becomes "", so the lookup then uses the key
                                // "".
                                String adKey = getValidString(adType);
                                if (adMediationTypesObj.has(adKey)) {
                                    if ((typeObj = adMediationTypesObj
                                            .getJSONObject(adKey)) != null) {
                                        if (typeObj.has("defaults")) {
                                            JSONObject defaultsObj;
                                            if ((defaultsObj = typeObj
                                                    .getJSONObject("defaults")) != null) {
                                                if (defaultsObj
                                                        .has("fullscreen")) {
                                                    // Trace: with adType "video" and adMediationTypes
                                                    // {"video":{"defaults":{"fullscreen":"true"}}}, the
                                                    // field becomes "true", and later calls skip the
                                                    // lookup because it is no longer empty.
                                                    isFullscreen = defaultsObj
                                                            .getString("fullscreen");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException je) {
                            // The field stays "" after a JSON failure, so the next call attempts
                            // the lookup again.
                            RLog.d("isFullscreen JSONException: " + je);
                        }
                    }
                }
            }
        }
        // The boolean comes from Util.parseBooleanValue applied to the cached string, whether it
        // was resolved or not.
        return Util.parseBooleanValue(isFullscreen);
    }

    public final void setConfigKeyValuePairs(String key, Object value) {

        // The map is created before configLock is taken, so only the put itself runs under the
        // lock.
        if (configKeyValuePairs == null) {
            configKeyValuePairs = new HashMap<String, Object>();
        }
        synchronized (configLock) {
            configKeyValuePairs.put(key, value);
        }
    }

    public final void setConfigKeyValuePairs(
            HashMap<String, Object> configKeyValuePairs) {
        // A null argument becomes an empty map, so later lookups find a map instead of null; the
        // whole map is replaced without taking configLock.
        if (configKeyValuePairs == null) {
            configKeyValuePairs = new HashMap<String, Object>();
        }
        this.configKeyValuePairs = configKeyValuePairs;
    }
}
