package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.config.Headers;
import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RhythmConfigObjectHelper {

    HashMap<String, String> uiHashMap = new HashMap<String, String>();
    RhythmAdParameters rhythmAdParameters = null;
    RhythmConfigHelper rhythmConfigHelper = null;
    private HashMap<String, Object> configKeyValuePairs;

    /**
     * @param helper       RhythmConfigHelper
     * @param adParameters RhythmAdParameters
     * @Description Initializing RhythmAdParameters and RhythmConfigHelper and takes the config key value pairs
     * from the ad parameters.
     */
    public RhythmConfigObjectHelper(RhythmConfigHelper helper, RhythmAdParameters adParameters) {
        rhythmAdParameters = adParameters;
        rhythmConfigHelper = helper;
        // This keeps a reference to the ad parameters' own map, not a copy. Defaults merged in
        // setMediationTypeDefaults are therefore also visible through
        // adParameters.configKeyValuePairs.
        configKeyValuePairs = adParameters.configKeyValuePairs;
    }

    /**
     * @param key String key
     * @return String
     * @description returns the value for key from hashmap, or an empty string if there is none.
     */
    final String getValue(String key) {
        // A missing key and a null value both yield "", never null. Other values are returned
        // through toString().
        String value = "";
        Object objValue = configKeyValuePairs.get(key);
        if (objValue != null) {
            value = objValue.toString();
        }
        return value;
    }

    /**
     * @throws JSONException
     * @description This method checks if adMediationTypes is not null. Finds the keys in adMediationTypes. Check if above
     * keys has a placement array and pass the required details to setAdType method.
     */
    final void setAdType()
            throws JSONException {

        String adMediationTypes = getValue("adMediationTypes");
        if (!Util.isNull(adMediationTypes)) {
            JSONObject mediationTypeObject = new JSONObject(adMediationTypes);
            Iterator<String> iterator = mediationTypeObject.keys();
            while (iterator.hasNext()) {
                String mediationType = iterator.next();
                // A mediation type whose value is not a JSON object throws here and abandons the
                // remaining types. The exception reaches the caller.
                JSONObject obj = mediationTypeObject.getJSONObject(mediationType);
                if (Util.jsonHasArray(obj, "placement")) {
                    JSONArray jsonArray = obj.getJSONArray("placement");
                    setAdType(mediationType, jsonArray);
                }
            }
        }
        // Logged whether or not any placement matched, so this may show an adType set earlier.
        RLog.d("Ad Type : " + RhythmAdParameters.getValidString(rhythmAdParameters.adType));
    }

    /***
     * @param mediationType String mediationType
     * @param jsonArray JSONArray jsonArray
     * @throws JSONException
     * @description Finds if placement key present in the configkeyvalues.
     *
     * If present, compares the placement array with the value of placement key.
     * if it matches, assigning the mediation type to adType.
     */
    private void setAdType(String mediationType, JSONArray jsonArray)
            throws JSONException {
        String value;
        // Without a placement key, adType is left as it was.
        if (configKeyValuePairs.get("placement") != null) {
            value = configKeyValuePairs.get("placement").toString().trim();
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getString(i).equalsIgnoreCase(value)) {
                    // There is no break, so if the placement appears under several mediation
                    // types, the type iterated last wins. The comparison ignores case, and only
                    // the configured placement is trimmed, not the array entries.
                    rhythmAdParameters.adType = mediationType;
                }
            }
        }
    }

    /**
     * @param key final String key
     * @throws JSONException
     * @description 1.This method is used to set uiHashMap. It takes the key as parameter
     * and looks up the value associated with it.
     * 2. Adds the value into uiHashMap if it is not null
     */
    final void setUiHashMap(final String key) throws JSONException {
        String value = getValue(key);
        // Only values that pass Util.isNull are stored. Otherwise any earlier entry for the key
        // remains.
        if (!Util.isNull(value)) {
            uiHashMap.put(key, value);
        }
    }

    /**
     * @param trackingLevel final String trackingLevel
     * @description Sets the tracking array based on tracking level.
     */
    final void setTracking(final String trackingLevel) {
        String trackingValue = getValue(trackingLevel);
        if (!Util.isNull(trackingValue)) {
            try {
                JSONArray jsonArray = new JSONArray(trackingValue);

                if (jsonArray.length() > 0) {

                    for (int count = 0; count < jsonArray.length(); count++) {
                        JSONObject trackingObj = jsonArray.getJSONObject(count);

                        if (trackingObj != null) {
                            Tracking tracking = new Tracking();
                            if (trackingObj.has("name")) {
                                String trackingName = trackingObj.getString("name");
                                tracking.name = trackingName;
                                RLog.d("Tracking name  : " + trackingName);
                            }
                            if (trackingObj.has("url")) {
                                String url = trackingObj.getString("url");
                                if (trackingObj.has("post")) {
                                    String post = trackingObj.getString("post");
                                    tracking.post = post;
                                }
                                if (trackingObj.has("post_data")) {
                                    String post_data = trackingObj.getString("post_data");
                                    tracking.post_data = post_data;
                                }
                                // An entry whose url is empty is dropped along with its post
                                // fields. Entries with no url, or with no event array, are never
                                // stored either.
                                if (!Util.isNull(url)) {
                                    if (trackingObj.has("type")) {
                                        String trackingType = trackingObj.getString("type");
                                        tracking.type = trackingType;
                                    }
                                    tracking.url = url;
                                    tracking.trackingLevel = trackingLevel;
                                    if (trackingObj.has("timeIntervalSec")) {
                                        tracking.timeInterval = trackingObj.getString("timeIntervalSec");
                                    }
                                    if (trackingObj.has("headers")) {
                                        JSONObject headerObj = trackingObj.getJSONObject("headers");
                                        if (headerObj != null) {
                                            tracking.headers = getHeaders(headerObj);
                                        }
                                    }

                                    RLog.d("Tracking url : " + url);
                                    RLog.d("Tracking timeInterval  : " + tracking.timeInterval);
                                    RLog.d("Tracking headers  : " + tracking.headers);
                                    RLog.d("Tracking type  : " + tracking.type);
                                    RLog.d("Tracking level  : " + tracking.trackingLevel);

                                    if (Util.jsonHasArray(trackingObj, "event")) {
                                        JSONArray jArray = trackingObj.getJSONArray("event");
                                        for (int j = 0; j < jArray.length(); j++) {
                                            String event = jArray.getString(j);
                                            // One Tracking instance is added under every event in
                                            // the array, so all those lists share it, and its
                                            // event field ends up holding the last event listed.
                                            // For events ["start","complete"], both lists get the
                                            // same object with event "complete".
                                            tracking.event = event;
                                            RLog.d("Tracking event  : " + event);
                                            HashMap<String, ArrayList<Tracking>> trackingHashMap = rhythmAdParameters.getTrackingHashMap();
                                            ArrayList<Tracking> trackList = new ArrayList<Tracking>();
                                            if (trackingHashMap.containsKey(event)) {
                                                trackList = trackingHashMap.get(event);
                                            }
                                            trackList.add(tracking);
                                            if (trackList == null) {
                                                rhythmAdParameters.trackingHashMap = new HashMap<>();
                                            }
                                            rhythmAdParameters.trackingHashMap.put(event, trackList);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed entry stops the loop, but entries already stored stay in the
                // tracking map. The exception is reported rather than thrown.
                RLog.d("setTracking json exception: " + e);
                if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                    rhythmAdParameters.mBrameNoAd.reportException(e);
                }
            }
        }
    }

    /**
     * @param headerJsonObject JSONObject headerJsonObject
     * @return HashMap<String, String> headers
     * @throws JSONException
     * @description Adds all the keys present in headerJsonObject to headers Hashmap.
     */
    private static HashMap<String, String> getHeaders(JSONObject headerJsonObject) throws JSONException {
        HashMap<String, String> headers = new HashMap<String, String>();
        Iterator<?> iterator = headerJsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // Each header value is kept as given. An empty JSON object yields an empty map.
            String value = headerJsonObject.getString(key);
            headers.put(key, value);
        }
        return headers;
    }

    /**
     * @throws JSONException
     * @description
     * 1. If adType is null, set the adType .
     *
     * 2. animationDisplay is read for the adType, then setMediationTypeDefaults is called, which reads fullscreen.
     *
     * 3. For a not null adMediation key, loop through value and get json array size.
     * loop through json array size and store values corresponding to name, url and headers to AdMediation class object adMediation.
     * stores above adMediation object to ArrayList.
     */
    final void setAdMediation()
            throws JSONException {

        RLog.d("adMediation ************************************** ");
        ArrayList<AdMediation> adMediationUrl = new ArrayList<AdMediation>();

        if (Util.isNull(RhythmAdParameters.getValidString(rhythmAdParameters.adType))) {
            setAdType();
        }

        // adType is resolved before it is read here and by setAnimationDisplay and
        // setMediationTypeDefaults. Those look up their sections in adMediationTypes under this
        // name only.
        final String adType = RhythmAdParameters.getValidString(rhythmAdParameters.adType);

        // setting animation display type
        setAnimationDisplay();

        //This step read parameters for mediation type from configKeyValuePairs and replaces them with defaults if not available in configKeyValuePairs
        setMediationTypeDefaults();

        // adMediation is read only after setMediationTypeDefaults, because a mediation type's
        // defaults may supply this key when the app did not.
        String adMediationHashMap = getValue("adMediation");
        if (!Util.isNull(adMediationHashMap)) {
            JSONObject jSONObject = new JSONObject(adMediationHashMap);
            if (!Util.isNull(adType)) {
                if (Util.jsonHasArray(jSONObject, adType)) {
                    JSONArray jsonArray = jSONObject.getJSONArray(adType);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        AdMediation adMediation = new AdMediation();
						/* get the values for particular ad type adMediationHashMap */
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj != null) {

                            if (obj.has("name")) {
                                adMediation.name = obj.getString("name");
                            }
                            if (obj.has("url")) {
                                adMediation.url = obj.getString("url");
                                RLog.d("AdMediation url macro replaced: " + adMediation.url);
                            }
                            if (obj.has("headers")) {
                                JSONObject headerObj = obj.getJSONObject("headers");
                                if (headerObj != null) {
                                    synchronized (AdMediation.headersLock) {
                                        adMediation.headers = getHeaders(headerObj);
                                        RLog.d("AdMediation headers: " + adMediation.headers);
                                    }
                                }
                            }

                        }
                        // Entries lacking name, url or headers are still added, with those fields
                        // left at their defaults.
                        adMediationUrl.add(adMediation);
                    }
                }
                // When adType is set, the previous list is always replaced, with an empty list if
                // adMediation has no array for this type. When adType is empty, the earlier list
                // is kept.
                rhythmAdParameters.adMediationUrls = adMediationUrl;
            }
            RLog.d("AdMediationUrls : " + rhythmAdParameters.getAdMediationUrls().toString());
        }
    }

    /**
     * @description If adMediationTypes has the adType and it has animationDisplay, assigns that value to
     * RhythmAdParameters object's animationDisplay string; otherwise an empty string is assigned.
     */
    private void setAnimationDisplay() {
        String animationDisplayType = "";
        try {
            String adType = RhythmAdParameters.getValidString(rhythmAdParameters.adType);
            String adMediationHashMapValue = getValue("adMediationTypes");
            if (!Util.isNull(adMediationHashMapValue)) {
                JSONObject mediationTypeObject = new JSONObject(adMediationHashMapValue);
                if (mediationTypeObject.has(adType)) {
                    JSONObject obj = mediationTypeObject.getJSONObject(adType);
                    if (obj != null) {
                        if (obj.has("animationDisplay")) {
                            animationDisplayType = obj.getString("animationDisplay");
                        }
                    }
                }
            }
            // This is reached only without a JSON error, so a parse failure leaves the previous
            // animationDisplay in place, while a missing value resets it to "".
            rhythmAdParameters.animationDisplay = animationDisplayType;
        } catch (JSONException e) {
            RLog.d("setAnimationDisplay json exception: " + e);
            if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                rhythmAdParameters.mBrameNoAd.reportException(e);
            }
        }
    }

    /**
     * @Description
     * 1. Checks if adMediationTypes has adType, and has 'defaults'.
     * 2. Iterates over the keys in defaults.
     * 3. A default value is put into configKeyValuePairs only if it is not null and the app hashmap does not
     * contain the key, so values set by the app override the defaults.
     * 4. If configKeyValuePairs contains fullscreen, it is assigned to the ad parameters.
     */
    private void setMediationTypeDefaults() {
        try {
            String adType = RhythmAdParameters.getValidString(rhythmAdParameters.adType);
            String adMediationHashMap = getValue("adMediationTypes");
            if (!Util.isNull(adMediationHashMap)) {
                JSONObject mediationTypeObject = new JSONObject(adMediationHashMap);
                if (mediationTypeObject.has(adType)) {
                    JSONObject obj = mediationTypeObject.getJSONObject(adType);
                    if (obj != null) {
                        if (obj.has("defaults")) {
                            JSONObject defaultsJsonObject = obj.getJSONObject("defaults");
                            Iterator<String> iterator = defaultsJsonObject.keys();

                            while (iterator.hasNext()) {
                                String key = iterator.next();

                                // Keys the app set itself keep the app's value. Any other existing
                                // value is overwritten by the default. Defaults that Util.isNull
                                // rejects are skipped.
                                if ((!Util.isNull(defaultsJsonObject.getString(key)))
                                        && (!this.rhythmAdParameters.getAppHashMap().containsKey(key))) {
                                    configKeyValuePairs.put(key, defaultsJsonObject.getString(key));
                                }
                            }
                        }
                    }
                }
            }

            // fullscreen is read from configKeyValuePairs and assigned to the ad parameters
            if (configKeyValuePairs.containsKey("fullscreen")) {
                // fullscreen is taken from the merged map, so it can come from the app or from a
                // mediation-type default. It is read even when no defaults section exists. A JSON
                // error above skips this step and leaves isFullscreen unchanged.
                rhythmAdParameters.isFullscreen = configKeyValuePairs
                        .get("fullscreen").toString();
                RLog.d("fullscreen: " + rhythmAdParameters.isFullscreen());
            }
        } catch (JSONException e) {
            RLog.d("setMediationTypeDefaults json exception: " + e);
            if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                rhythmAdParameters.mBrameNoAd.reportException(e);
            }
        }
    }

    /**
     * Parses vastTrackingHeaders, an object mapping each key to an array of entries with host and
     * headers, into key -> host -> Headers. Keys whose value is not an array are skipped.
     */
    final void setVastTrackingHeaders() throws JSONException {
        HashMap<String, HashMap<String, Headers>> trackingHeadersMap = new HashMap<>();
        String vastTrackingHeadersConfig = getValue("vastTrackingHeaders");
        JSONObject jsonObject = new JSONObject();
        if (!Util.isNull(vastTrackingHeadersConfig)) {
            JSONObject vastTrackingHeadersObj = new JSONObject(vastTrackingHeadersConfig);
            Iterator<?> iterator = vastTrackingHeadersObj.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if (Util.jsonHasArray(vastTrackingHeadersObj, key)) {
                    HashMap<String, Headers> headersHashMap = new HashMap<>();
                    JSONArray jsonArray = vastTrackingHeadersObj.getJSONArray(key);
                    JSONArray replacedHeadersJsonArray = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject replacedHeadersJsonObject = new JSONObject();
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj != null) {
                            Headers headersObj = new Headers();
                            if (obj.has("host")) {
                                String host = obj.getString("host");
                                headersObj.host = host;
                                if (obj.has("headers")) {
                                    // headers is read as a string and parsed again as JSON, so its
                                    // content must form a JSON object.
                                    String headers = obj.getString("headers");
                                    if (!Util.isNull(headers)) {
                                        JSONObject jObject = new JSONObject(headers);
                                        HashMap<String, String> headersMap = getHeaders(jObject);
                                        headersObj.vastTrackingHeaders = headersMap;
                                        // A host is stored only when it has headers that pass
                                        // Util.isNull. A repeated host within one array replaces
                                        // the earlier one.
                                        headersHashMap.put(host, headersObj);
                                    }
                                }
                                replacedHeadersJsonObject.put("host", host);
                                replacedHeadersJsonObject.put("headers", headersObj.vastTrackingHeaders);
                                replacedHeadersJsonArray.put(replacedHeadersJsonObject);
                            }
                        }
                    }
                    trackingHeadersMap.put(key, headersHashMap);
                    jsonObject.put(key, replacedHeadersJsonArray);
                }
            }
            // The map is replaced only when the config value is present. Otherwise the previous
            // map is kept and logged below.
            rhythmAdParameters.vastTrackingHeaders = trackingHeadersMap;
        }
        RLog.d("vastTrackingHeaders Macro Replaced : " + rhythmAdParameters.vastTrackingHeaders.toString());
    }
}
