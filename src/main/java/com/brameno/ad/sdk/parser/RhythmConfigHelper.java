/*
 * Merges SDK, app, default and variable settings into the config key/value map shared with
 * RhythmAdParameters, expands bracketed macros such as [key] inside those values, rebuilds the
 * per-placement mediation entries, and then copies the parsed settings into RhythmAdParameters
 * through a RhythmConfigObjectHelper. Every read and write of the shared maps happens under
 * RhythmAdParameters.configLock. initValues must run first, because it binds the map fields and
 * creates the object helper. parseConfigSettings runs the full pipeline in a fixed order and ends
 * by notifying the config parser's listener. setAppConfigUrl and getMacroReplacedInTrackingUrl
 * reuse the same expansion for a single string.
 */
package com.brameno.ad.sdk.parser;

import android.text.TextUtils;

import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no configuration of its own. Its map fields are references into the RhythmAdParameters
 * object given at construction, so writes here are seen there.
 */
public final class  RhythmConfigHelper {

    /**
     * Working config map. After initValues it is the same object as
     * rhythmAdParameters.configKeyValuePairs. Values may be Strings, JSONObjects or JSONArrays,
     * and most readers turn them into text with toString.
     */
    private HashMap<String, Object> configKeyValuePairs;

    /**
     * Starts as an empty map, but initValues replaces it with the parameters' app map; the key set
     * fields below stay null until then.
     */
    private HashMap<String, String> appHashMap = new HashMap<>();
    /**
     * Live key-set views taken in initValues, so they follow later puts into the maps they came
     * from.
     */
    private Set<String> appHashMapKeySet;
    private HashMap<String, String> sdkHashMap = new HashMap<>();
    private Set<String> sdkHashMapKeySet;
    private Set<String> configKeyValuePairsSet;

    /**
     * HashMap used for value mapping when mediation object is parsed.
     */
    private HashMap<String, String> valueMappedUserAndSdKHashMap = new HashMap<>();

    /**
     * Boolean to be used when macros are replaced, value mapping designates
     * to use the valueMappedUserAndSdKHashMap.
     */
    private boolean useValueMappedHashMap = false;

    /**
     * Built fresh by each initValues call and still null before the first one; parseConfigSettings
     * reads its parsed values through it.
     */
    private RhythmConfigObjectHelper rhythmConfigObjectHelper = null;

    /**
     * Used to prevent macro replacing if there are invalid macros present
     * for values in "vpaidEventParameters" during
     * mediation creation (check is in getMacroReplaced() method).
     */
    private ArrayList<String> vpaidEventMacros = new ArrayList<>();

    /**
     * Source of every shared map and the target of parsed results; a null value makes initValues
     * bind nothing.
     */
    RhythmAdParameters rhythmAdParameters = null;

    /**
     * Stays null when the one-argument constructor is used.
     */
    private ConfigParser configParser = null;

    /**
     * Use this form when parseConfigSettings will run, since it ends by notifying the parser's
     * listener.
     */
    public RhythmConfigHelper(RhythmAdParameters rhythmAdParameters, ConfigParser configParser) {
       this.rhythmAdParameters = rhythmAdParameters;
        this.configParser = configParser;
    }

    /**
     * Suitable for callers that only expand macros, such as setAppConfigUrl or
     * getMacroReplacedInTrackingUrl.
     */
    public RhythmConfigHelper(RhythmAdParameters rhythmAdParameters) {
        this.rhythmAdParameters = rhythmAdParameters;
    }

    //lock needs to be released as soon as possible
    protected final void initValues() {
        // Binds the fields to the parameters' current maps. The SDK map is initialized through the
        // static helper and written back first, so the parameters object and this helper hold the
        // same instance.
        synchronized (RhythmAdParameters.configLock) {
            if (rhythmAdParameters != null) {
                configKeyValuePairs = rhythmAdParameters.configKeyValuePairs;

                appHashMap = rhythmAdParameters.getAppHashMap();
                rhythmAdParameters.sdkHashMap = RhythmAdParameters.initializeHashMap(rhythmAdParameters.sdkHashMap);
                sdkHashMap = rhythmAdParameters.sdkHashMap;

                if (configKeyValuePairs != null) {
                    configKeyValuePairsSet = configKeyValuePairs.keySet();
                }
                if (appHashMap != null) {
                    appHashMapKeySet = appHashMap.keySet();
                }
                if (sdkHashMap != null) {
                    sdkHashMapKeySet = sdkHashMap.keySet();
                }
                // A new object helper is made on every call, so any state it held from an earlier
                // parse is replaced.
                rhythmConfigObjectHelper = new RhythmConfigObjectHelper(this, rhythmAdParameters);
            }
        }
    }

    /**
     * Returns "" rather than null when the map is unbound, the key is rejected by Util.isNull, the
     * key is absent or its stored value is null. JSON values come back as their JSON text, which
     * is how callers read "variables", "lockedKeys" and "defaultValues" before parsing them.
     */
    private String getValue(String key) {
        String value = "";
        synchronized (RhythmAdParameters.configLock) {
            if (configKeyValuePairs != null && !Util.isNull(key)) {
                if (configKeyValuePairs.containsKey(key)) {
                    Object valueObj = configKeyValuePairs.get(key);
                    if (valueObj != null) {
                        value = valueObj.toString();
                    }
                }
            }
        }
        return value;
    }

    /**
     * Expands app macros first, then SDK macros, then config macros via getMacroReplaced, and
     * stores the result on the parameters. Needs initValues to have run so the key sets are bound.
     * Example: "cfg/[appId]" with app map {appId: "42"} becomes "cfg/42".
     */
    protected final void setAppConfigUrl() {
        String appConfigUrl = getValue("appConfigUrl");

        if (!Util.isNull(appConfigUrl)) {
            synchronized (RhythmAdParameters.configLock) {
                // Replace app and sdk macros first, then the config macros
                if (appHashMapKeySet != null && appHashMap != null) {
                    for (String key : appHashMapKeySet) {
                        String macro = convertToMacroFormat(key);
                        String value = appHashMap.get(key);
                        if (value == null) {
                            value = "";
                        }
                        // A replacement that leaves nothing behind (Util.isNull true) is
                        // discarded, so a URL made only of a macro whose value is empty keeps the
                        // macro text.
                        if (appConfigUrl != null && appConfigUrl.contains(macro)) {
                            String replaced = appConfigUrl.replace(macro, value);
                            if (!Util.isNull(replaced)) {
                                appConfigUrl = replaced;
                            }
                        }
                    }
                }
                if (sdkHashMapKeySet != null && sdkHashMap != null) {
                    for (String key : sdkHashMapKeySet) {
                        String macro = convertToMacroFormat(key);
                        String value = sdkHashMap.get(key);
                        if (value == null) {
                            value = "";
                        }
                        if (appConfigUrl != null && appConfigUrl.contains(macro)) {
                            String replaced = appConfigUrl.replace(macro, value);
                            if (!Util.isNull(replaced)) {
                                appConfigUrl = replaced;
                            }
                        }
                    }
                }
                // getMacroReplaced takes configLock again, which is fine because Java monitors are
                // reentrant for the same thread; no URL encoding is applied here.
                rhythmAdParameters.appConfigUrl = getMacroReplaced(appConfigUrl, false);
            }
        }
    }

    // ============================ PRIVATE METHODS: MACRO METHODS ===================================
    private void addDefaultValues() throws JSONException {
        // "defaultValues" is a JSON object whose entries only fill gaps: a key is written when the
        // config has no entry or its text is empty, never over a non-empty value. Example:
        // defaults {"skipButtonVisible":"yes"} with the config holding "" gives "yes". Text that
        // is not a JSON object throws JSONException to parseConfigSettings.
        String defaultValues = getValue("defaultValues");

        synchronized (RhythmAdParameters.configLock) {
            if (configKeyValuePairs != null && !Util.isNull(defaultValues)) {
                JSONObject defaultValuesObj = new JSONObject(defaultValues);
                Iterator<String> keys = defaultValuesObj.keys();

                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = defaultValuesObj.getString(key);

                        // Check if key/value pair already exits
                        String hashMapValue = "";
                        if (configKeyValuePairs.containsKey(key)) {
                            hashMapValue = configKeyValuePairs.get(key).toString();
                        }

                        if (Util.isNull(hashMapValue)) {
                            configKeyValuePairs.put(key, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * "variables" maps each variable name to an array of candidate strings. Candidates are tried
     * in array order and the first one isMacroReplaced accepts is stored under the variable name.
     * If none is accepted, the name is left holding "". Entries whose value is not an array are
     * ignored.
     */
    private void addVariables() throws JSONException {
        String variables = getValue("variables");
        if (!Util.isNull(variables)) {
            JSONObject variablesObj = new JSONObject(variables);
            Iterator<String> keys = variablesObj.keys();
            if (keys != null) {
                while (keys.hasNext()) {
                    String variableKey = keys.next();
                    if (Util.jsonHasArray(variablesObj, variableKey)) {
                        JSONArray variablesArray = variablesObj.getJSONArray(variableKey);

                        // Unbounded loop that exits either past the last candidate or at the first
                        // accepted one, so later candidates are never examined after a match.
                        for (int count = 0;; count++) {
                            if (count < variablesArray.length()) {
                                String variableValue = variablesArray.getString(count);
                                if (isMacroReplaced(variableKey, variableValue)) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Pushes the map back to the parameters and re-reads the field, so this helper keeps
        // working on whatever object the parameters now hold.
        synchronized (RhythmAdParameters.configLock) {
            if (rhythmAdParameters != null) {
                rhythmAdParameters.setConfigKeyValuePairs(configKeyValuePairs);
                configKeyValuePairs = rhythmAdParameters.configKeyValuePairs;
            }
        }
    }

    /**
     * First blanks the variable's own entry so it cannot vouch for itself. A candidate is accepted
     * when it contains a VPAID event macro, or contains "[k]" for some config key k with non-empty
     * text. The accepted candidate is stored as written, macros included, and getMacroReplaced
     * expands it later. Example: ["[idfa]","[uuid]"] with idfa "" and uuid "u1" stores "[uuid]". A
     * literal without brackets is never accepted.
     */
    private boolean isMacroReplaced(String variableKey, String variableValue) {
        boolean isMacroReplaced = false;
        synchronized (RhythmAdParameters.configLock) {
            if (configKeyValuePairs != null && variableValue != null) {
                configKeyValuePairs.put(variableKey, "");

                // Walks the key set captured in initValues; only the variable's own key is written
                // before the loop, so the set is not modified mid-iteration.
                for (String key : configKeyValuePairsSet) {
                    String hashMapKey = key;
                    String hashMapValue;

                    Object valueObject = configKeyValuePairs.get(key);
                    if (valueObject == null) {
                        RLog.d("configKeyValuePairs with key " + key + " had a null value");
                        continue;
                    } else {
                        hashMapValue = valueObject.toString();
                    }

                    // Add square brackets to key (to compare to variableValue)
                    String macroFormatedHashMapkey = convertToMacroFormat(hashMapKey);

                    // Check if variableValue is Vpaid Event Tracking Macro
                    if (isPresentInVpaidEventTracking(variableValue)
                            || (variableValue.trim().contains(macroFormatedHashMapkey.trim())
                            && !Util.isNull(hashMapValue))) {
                        isMacroReplaced = true;
                    }
                }

                if (isMacroReplaced) {
                    configKeyValuePairs.put(variableKey, variableValue);
                }
            }
        }

        return isMacroReplaced;
    }

    /**
     * True when the value contains the bracketed form of any name in vpaidEventMacros. The list is
     * empty until parseConfigSettings fills it, so earlier calls always return false.
     */
    private boolean isPresentInVpaidEventTracking(String variableValue) {
        boolean isVpaidEventTrackingMacro = false;
        if (vpaidEventMacros != null &&variableValue !=null) {
            for (int count = 0; count < vpaidEventMacros.size(); count++) {
                String key = convertToMacroFormat(vpaidEventMacros.get(count));
                if (variableValue!=null && variableValue.contains(key)) {
                    isVpaidEventTrackingMacro = true;
                    break;
                }
            }
        }

        return isVpaidEventTrackingMacro;
    }


    /**
     * Each mapping entry names a config key and holds an object that maps that key's current text
     * to a replacement. Example: {"gender":{"m":"male"}} with gender "m" records gender -> "male".
     * A key already present in the value-mapped map is left unchanged, so deviceType values set
     * earlier win. An entry that is not an object throws JSONException.
     */
    private void mapHashMapValues(JSONObject valueMappings) throws JSONException {

        Iterator<String> valueMappingKeys = valueMappings.keys();
        String mKey = null;
        String mValue = null;

        synchronized (RhythmAdParameters.configLock) {
            if (configKeyValuePairs != null) {

                if (valueMappingKeys != null) {

                    while (valueMappingKeys.hasNext()) {
                        mKey = valueMappingKeys.next();

                        if (configKeyValuePairs.containsKey(mKey)) {

                            String currentValue = configKeyValuePairs.get(mKey).toString();

                            JSONObject valueObj = valueMappings.getJSONObject(mKey);

                            if (valueObj != null && valueObj.has(currentValue) && !valueMappedUserAndSdKHashMap.containsKey(mKey)) {
                                mValue = valueObj.getString(currentValue);
                                valueMappedUserAndSdKHashMap.put(mKey, mValue);
                            }
                        }
                    }
                }

            }
        }
    }


    /**
     * initValues rebinds to the shared map and creates a new object helper. The map is then cloned
     * so the mediation entries, which overwrite config entries with the same key, stay private.
     * The field keeps pointing at the clone until the next initValues.
     */
    public final String getMacroReplacedInTrackingUrl(String macroToBeReplaced, boolean requireUrlEncoding, HashMap<String, String> mediationHashMap) {

        initValues();

        synchronized (RhythmAdParameters.configLock) {
            if (configKeyValuePairs != null) {
                // Work on a copy so the mediation values stay out of the shared map
                configKeyValuePairs = (HashMap<String, Object>) configKeyValuePairs.clone();

                //Adding mediation values as macros

                if (configKeyValuePairs != null && mediationHashMap != null) {

                    Set<String> newMediationHashMapKeys = mediationHashMap.keySet();
                    Iterator<String> mediationKeys = newMediationHashMapKeys.iterator();
                    String nKey = null;
                    while (mediationKeys.hasNext()) {
                        nKey = mediationKeys.next();
                        configKeyValuePairs.put(nKey, mediationHashMap.get(nKey));
                    }

                }

            }
        }


        return getMacroReplaced(macroToBeReplaced, requireUrlEncoding);
    }


    /**
     * Runs two passes. First, each variable with a config entry has its [name] replaced by the
     * stored candidate, which may itself hold macros such as "[uuid]". Then every [key] left in
     * the text is resolved. Empty or null input is returned as given. Any exception is reported,
     * and the text replaced so far is returned.
     */
    private String getMacroReplaced(String macroToBeReplaced, boolean isUrlEncodingRequired) {
        if (Util.isNull(macroToBeReplaced))
        {
            return macroToBeReplaced;
        }

        try {


            String variables = getValue("variables");
            synchronized (RhythmAdParameters.configLock) {

                if (configKeyValuePairs != null) {
                    if (!Util.isNull(variables)) {
                        JSONObject variablesObj = new JSONObject(variables);
                        Iterator<String> keys = variablesObj.keys();
                        if (keys != null) {
                            while (keys.hasNext()) {
                                String variableKey = keys.next();
                                String macro = convertToMacroFormat(variableKey);

                                // Only variables that isMacroReplaced left in the map are
                                // substituted; a name absent from the map keeps its macro for the
                                // second pass.
                                if (configKeyValuePairs.containsKey(variableKey)) {
                                    if (macroToBeReplaced != null && macroToBeReplaced.contains(macro)) {
                                        String variablesValue = configKeyValuePairs.get(variableKey).toString();
                                        macroToBeReplaced = macroToBeReplaced.replace(macro, variablesValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            final String startString = "[";
            final String endString = "]";

            if (macroToBeReplaced != null && macroToBeReplaced.contains(startString) && macroToBeReplaced.contains(endString)) {

                // Divide the string into sub parts (we split on '[' ). Find macro by splitting on ']'
                String[] macroArray = macroToBeReplaced.split("\\[");
                String[] endMacro;

                for (int count = 0; count < macroArray.length; count++) {
                    String piece = macroArray[count];
                    String value = "";
                    String key = "";
                    String macro = "";

                    endMacro = piece.split("\\]");
                    // A piece that is only "]" splits into an empty array and is skipped; a piece
                    // with no "]" yields itself as the key, and its macro is usually not in the
                    // text, so nothing changes.
                    if (endMacro.length > 0) {


                        key = endMacro[0];    //Gets the substring before the first ']'.
                        macro = convertToMacroFormat(key);


                        // Keys on the VPAID list are never replaced, so their macros stay in the
                        // text for later substitution.
                        if (vpaidEventMacros != null && !vpaidEventMacros.contains(key)) {

                            // A mapped value replaces the macro before the config lookup; once the
                            // macro text is gone, the config value has nothing left to replace.
                            if (!Util.isNull(key) && useValueMappedHashMap && valueMappedUserAndSdKHashMap != null && valueMappedUserAndSdKHashMap.containsKey(key)) {
                                String mappedValue = valueMappedUserAndSdKHashMap.get(key);

                                if (isUrlEncodingRequired) {
                                    mappedValue = Util.urlEncode(mappedValue);
                                }
                                macroToBeReplaced = macroToBeReplaced.replace(macro, mappedValue);

                            }

                            // The empty value passed here is what a key with a null stored value
                            // resolves to.
                            macroToBeReplaced = checkConfigKeyValuePairs(macro, key, value, isUrlEncodingRequired, macroToBeReplaced);

                            String lockedKeysValue;

                            // Any key listed in lockedKeys, whatever its flag, has a leftover
                            // macro removed. This only matters when the config had no entry to
                            // substitute, since otherwise the macro was already replaced. The
                            // lockedKeys text is re-read and re-parsed for each piece.
                            lockedKeysValue = getValue("lockedKeys");
                            if (!Util.isNull(lockedKeysValue)) {
                                JSONObject lockedKeysObj = new JSONObject(lockedKeysValue);


                                if (!Util.isNull(key) && lockedKeysObj.has(key) && vpaidEventMacros != null) {
                                    if (!vpaidEventMacros.contains(key)) {
                                        macroToBeReplaced = macroToBeReplaced.replace(macro, "");
                                    }

                                }
                            }
                        }

                    }
                }

            }
        } catch (Exception ex) {
            // Invalid variables or lockedKeys JSON ends up here, returning the partly expanded
            // text instead of throwing.
            if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                rhythmAdParameters.mBrameNoAd.reportException(ex);
            }
        }

        return macroToBeReplaced;
    }

    /**
     * Replaces every occurrence of the macro with the key's config value, URL-encoded when
     * requested. When the key is absent, the text is returned unchanged. A null stored value
     * becomes the passed-in value, "" from getMacroReplaced.
     */
    private String checkConfigKeyValuePairs(String macro, String key, String value, boolean isUrlEncodingRequired, String macroToBeReplaced) {
        synchronized (RhythmAdParameters.configLock) {
            if (configKeyValuePairs != null && !Util.isNull(key)) {
                if (configKeyValuePairs.containsKey(key)) {
                    Object valueObject = configKeyValuePairs.get(key);
                    if (valueObject == null) {
                        RLog.d("configKeyValuePairs with key " + key + " had a null value");
                    } else {
                        value = valueObject.toString();
                    }


                    // The value of vpaidEventParameters is never URL-encoded, even when the caller
                    // asked for encoding.
                    if (key.equals("vpaidEventParameters")) {
                        isUrlEncodingRequired = false;
                    }


                    //adWidth and adHeight take the numeric placement defaults from adMediationTypes if present.
                    if (appHashMap != null && (key.equals("adWidth") || key.equals("adHeight"))) {
                        // Reads adMediationTypes[placement].defaults[key] and uses it only if it
                        // is all digits. Example: placement "p1" with
                        // {"p1":{"defaults":{"adWidth":"320"}}} makes [adWidth] "320" whatever the
                        // config holds, while "320.5" is ignored. If adMediationTypes is stored as
                        // something other than a JSONObject, the cast fails; the failure is
                        // reported and the config value is kept.
                        try {
                            String placement = appHashMap.get("placement");

                            if (!Util.isNull(placement)) {
                                JSONObject adMedTypes = (JSONObject) configKeyValuePairs.get("adMediationTypes");
                                if (adMedTypes != null) {
                                    if (adMedTypes.has(placement)) {
                                        JSONObject placementObject = adMedTypes.getJSONObject(placement);
                                        if (placementObject != null && placementObject.has("defaults")) {
                                            JSONObject defaults = placementObject.getJSONObject("defaults");
                                            if (defaults != null && defaults.has(key)) {
                                                String tempValue = defaults.getString(key);
                                                if (!Util.isNull(tempValue) && TextUtils.isDigitsOnly(tempValue)) {
                                                    value = tempValue;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                                rhythmAdParameters.mBrameNoAd.reportException(ex);
                            }
                        }
                    }

                    if (isUrlEncodingRequired) {
                        value = Util.urlEncode(value);
                    }

                    macroToBeReplaced = macroToBeReplaced.replace(macro, value);

                }
            }
        }

        return macroToBeReplaced;
    }


    /**
     * Adds square brackets to a key unless it already contains '['.
     *
     * @param key
     * @return
     */
    private static String convertToMacroFormat(String key) {
        // Keys are trimmed before bracketing, so " id " becomes "[id]". A key already holding '['
        // is returned untouched, and null stays null.
        String macro = key;
        if (key != null) {
            if (!macro.contains("[")) {
                macro = "[" + key.trim() + "]";
            }
        }
        return macro;
    }

    /**
     * Copies every SDK entry over the config. It runs before addAppSettings and addDefaultValues,
     * so app values and defaults are applied on top of SDK values.
     */
    private void addSDKSettings() {
        if (sdkHashMapKeySet != null && sdkHashMap != null) {
            synchronized (RhythmAdParameters.configLock) {
                for (String key : sdkHashMapKeySet) {
                    String value = sdkHashMap.get(key);
                    configKeyValuePairs.put(key, value);
                }
            }
        }
    }

    /**
     * Each app entry is validated by key, then written unless the config already has non-blank
     * text and the app value is empty or the key is locked. Keys not listed in the switch skip
     * validation. Keys with no config value take the app value even when locked.
     */
    private void addAppSettings() throws JSONException {
        // Check if app value has the same key as one in config
        // -- if key exits
        //     --> Check if not locked
        //     --> --> if not locked, store value in map.

        JSONObject lockedKeysObj = null;
        String lockedKeys = getValue("lockedKeys");
        if (!Util.isNull(lockedKeys)) {
            lockedKeysObj = new JSONObject(lockedKeys);
        }

        synchronized (RhythmAdParameters.configLock) {
            if (appHashMapKeySet != null && appHashMap != null && configKeyValuePairs != null) {
                for (String key : appHashMapKeySet) {
                    String value = appHashMap.get(key);
                    String oldValue = "";
                    boolean isValid = true;
                    switch (key) {

                        case "fullscreen":
                        case "closeDisplayButtonVisible":
                        case "skipButtonVisible":
                        case "countDownTimerVisible":
                        case "allowDeviceBackButtonPress":
                            // Whole-string match: "yes", "false" and "10px" pass, while "maybe"
                            // fails and leaves the config value alone. A null value fails because
                            // doesMatch turns the exception into false.
                            String flagRegExp = "(\\d+(%|px)|true|false|yes|no)";
                            isValid = doesMatch(flagRegExp, value);
                            break;
                        case "closeDisplayButtonPosition":
                        case "skipButtonPosition":
                        case "countDownTimerPosition":
                            // The value must be a JSON object such as {"right":"10px","top":"5%"};
                            // each key is a side and each value a number with % or px.
                            String positionValueRegExp = "(\\d+(%|px))";
                            String positionKeyRegExp = "(right|top|left|bottom)";
                            isValid = isValidJson(value, positionValueRegExp, positionKeyRegExp);
                            break;
                        case "closeDisplayButtonSize":
                        case "skipButtonSize":
                        case "countDownTimerSize":
                            // Sizes only allow px, e.g. {"width":"20px"}; "20%" is rejected.
                            String sizeValueRegExp = "(\\d+(px))";
                            String sizeKeyRegExp = "(width|height)";
                            isValid = isValidJson(value, sizeValueRegExp, sizeKeyRegExp);
                            break;
                        default:
                            break;

                    }

                    RLog.d(" ===========app developer=====  " + key + " is valid " + isValid);
                    if (!isValid) {
                        continue;
                    }

                    boolean isLocked = false;
                    // store old value if exists
                    if (configKeyValuePairs.containsKey(key)) {
                        oldValue = configKeyValuePairs.get(key).toString();
                    }
                    if (lockedKeysObj != null && lockedKeysObj.has(key)) {
                        // Only an exact "yes" locks a key; any other flag text leaves it unlocked.
                        isLocked = lockedKeysObj.getString(key).equals("yes");
                    }

                    // keep an existing value if the app value is empty or the key is locked
                    if (!Util.isNull(oldValue.trim()) && (Util.isNull(value) || isLocked)) {
                        continue;
                    }

                    // These visibility-style flags are normalized to "true" or "false". The result
                    // is "false" when either the app value or the previous config value reads as
                    // hidden. Example: old "no" with app "yes" gives "false", and app "10px" also
                    // gives "false". The "fullscreen" key is validated but not normalized.
                    if (key.equals("closeDisplayButtonVisible") || key.equals("skipButtonVisible") || key.equals("countDownTimerVisible") || key.equals("allowDeviceBackButtonPress")) {
                        String hiddenRegExp = "(\\d+(%|px)|false|no)";
                        String newValue = "true";
                        if (doesMatch(hiddenRegExp, value) || doesMatch(hiddenRegExp, oldValue)) {
                            newValue = "false";
                        }

                        RLog.d(" =========== value priority================ " + hiddenRegExp + " , " + value);


                        RLog.d(" =========== value priority================ " + newValue);
                        value = newValue;
                    }

                    configKeyValuePairs.put(key, value);
                }
            }
        }
    }

    /**
     * Pattern.matches needs the whole string to match. Any exception, including one from a null
     * value, yields false.
     */
    private static boolean doesMatch(String regExp, String value) {
        boolean matches;
        try {
            matches = Pattern.matches(regExp, value);
        } catch (Exception ex) {
            RLog.d("doesMatch ex: " + ex);
            matches = false;
        }

        return matches;
    }

    /**
     * Every member key must match keyRegExp and its value valueRegExp, and the first failure ends
     * the scan. An empty object passes. Null, empty or unparseable text fails, and parse errors
     * are also reported. Example: {"right":"10px","top":"abc"} fails on "top".
     */
    private boolean isValidJson(String jsonString, String valueRegExp, String keyRegExp) {
        boolean result = false;
        if (Util.isNull(jsonString)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keys = jsonObject.keys();
            result = true;
            if (keys != null) {
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    if (result && doesMatch(keyRegExp, key)) {
                        result = doesMatch(valueRegExp, value);
                    } else {
                        result = false;
                        break;
                    }
                }
            }
        } catch (JSONException ex) {

            if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                rhythmAdParameters.mBrameNoAd.reportException(ex);
            }
            result = false;
        }

        return result;
    }

    /**
     * Expands macros in every config value except "variables", "lockedKeys" and the variable
     * entries, whose stored macro text must stay unexpanded for getMacroReplaced. "adMediation"
     * gets its own rebuild. Writes only overwrite keys that already exist, so iterating the live
     * key set stays valid. Finally the map is handed back to the parameters.
     */
    private void replaceMacrosInConfigSettings() throws JSONException {
        //loop through all keys and use getMacroReplaced(all)
        for (String key : configKeyValuePairsSet) {

            if (!key.equals("variables") && !key.equals("lockedKeys")) {
                boolean isVariable = false;

                // The variables JSON is read and parsed again for each key, so variable names
                // always come from the current "variables" entry.
                String variableValue = getValue("variables");
                if (!Util.isNull(variableValue)) {
                    JSONObject variables = new JSONObject(variableValue);
                    isVariable = variables.has(key);
                }

                if (!isVariable) {

                    if (key.equals("adMediation")) {
                        doValueMappingForAdMediation(key);
                    } else {
                        synchronized (RhythmAdParameters.configLock) {

                            if (configKeyValuePairs != null && configKeyValuePairs.containsKey(key)) {
                                Object json = configKeyValuePairs.get(key);
                                String topLevelValue = getTopLevelValue(key);
                                replaceAllMacros(json, topLevelValue, key);
                            }

                        }
                    }

                }
            }
        }

        synchronized (RhythmAdParameters.configLock) {
            rhythmAdParameters.setConfigKeyValuePairs(configKeyValuePairs); //replace values of rhythmAdParameters
        }
    }

    /**
     * Merges the sdk, app, default and variable values into the config, replaces the macros
     * and then parses the config object keys into rhythmAdParameters.
     *
     * @throws JSONException
     */
    protected final void parseConfigSettings() throws JSONException {
        // Rebinds the maps and creates the object helper that the parsing below depends on.
        initValues();

        RLog.d("\nSDK hashmap : " + sdkHashMap.toString());
        RLog.d("APP hashmap : " + appHashMap.toString());

        //add event params, mediation name, duration, eventname to hashmap aswell
        vpaidEventMacros.add("eventName");
        vpaidEventMacros.add("vpaidEventParameters");
        vpaidEventMacros.add("mediationName");
        vpaidEventMacros.add("duration");
        synchronized (RhythmAdParameters.configLock)
        {
        // Gives these names config entries; duration holds "" so it cannot make isMacroReplaced
        // accept a candidate through the key check.
        configKeyValuePairs.put("eventName", "eventName");
        configKeyValuePairs.put("vpaidEventParameters", "vpaidEventParameters");
        configKeyValuePairs.put("mediationName", "mediationName");
        configKeyValuePairs.put("duration", "");
        }

        // The order sets precedence. SDK values go in first, app values then overwrite unless
        // locked or empty, defaults fill what is still blank, variables pick their candidates from
        // the merged map, and only then are macros expanded.
        addSDKSettings();

        addAppSettings();

        addDefaultValues();

        addVariables();

        replaceMacrosInConfigSettings();


        //parse config object keys
        RhythmConfigObjectHelper objectHelper = rhythmConfigObjectHelper;
        // Values below are read through the object helper after replaceMacrosInConfigSettings has
        // pushed the expanded map to the parameters.
        RhythmAdParameters parameters = objectHelper.rhythmAdParameters;

        String configFormatVersion = objectHelper.getValue("configFormatVersion");
        if (!Util.isNull(configFormatVersion)) {
            // An unparseable version is reported and replaced by 1.0; an empty entry leaves
            // configVersion untouched.
            double version = 1.0;
            try {
                version = Double.parseDouble(configFormatVersion);
            } catch (NumberFormatException e) {
                if (parameters != null && null != parameters.mBrameNoAd) {
                    parameters.mBrameNoAd.reportException(e, "version = " + configFormatVersion);
                }
            }
            parameters.configVersion = version;
        }
        RLog.d("\nconfigFormatVersion : " + parameters.configVersion);

        String masterConfigUrl = objectHelper.getValue("masterConfigUrl");
        if (!Util.isNull(masterConfigUrl)) {
            parameters.masterConfigUrl = masterConfigUrl;
        }
        String appConfigUrl = objectHelper.getValue("appConfigUrl");
        if (!Util.isNull(appConfigUrl)) {
            parameters.appConfigUrl = appConfigUrl;
        }
        RLog.d("masterConfigUrl : " + RhythmAdParameters.getValidString(parameters.masterConfigUrl));
        RLog.d("appConfigUrl : " + RhythmAdParameters.getValidString(parameters.appConfigUrl));

        String vpaidTemplateUrl = objectHelper.getValue("vpaidTemplateUrl");
        if (!Util.isNull(vpaidTemplateUrl)) {
            parameters.vpaidTemplateUrl = vpaidTemplateUrl;
        }
        String vastVpaidJs = objectHelper.getValue("vastVpaidJs");
        if (!Util.isNull(vastVpaidJs)) {
            parameters.vastVpaidJs = vastVpaidJs;
        }
        String trackingUrl = objectHelper.getValue("trackingUrl");
        if (!Util.isNull(trackingUrl)) {
            parameters.trackingUrl = trackingUrl;
        }
        String iframeTrackingDelegateUrl = objectHelper.getValue("iframeTrackingDelegateUrl");
        if (!Util.isNull(iframeTrackingDelegateUrl)) {
            parameters.iframeTrackingDelegateUrl = iframeTrackingDelegateUrl;
        }
        RLog.d("vpaidTemplateUrl : " + RhythmAdParameters.getValidString(parameters.vpaidTemplateUrl));
        RLog.d("vastVpaidJs : " + RhythmAdParameters.getValidString(parameters.vastVpaidJs));

        String nextConfigRequestTime = objectHelper.getValue("nextConfigRequestTimeIntervalSeconds");
        if (!Util.isNull(nextConfigRequestTime)) {
            // Seconds are stored as milliseconds. Example: "30" gives 30000.0, and an unparseable
            // value falls back to 60 seconds, giving 60000.0.
            double seconds = 60.0;
            try {
                seconds = Double.parseDouble(nextConfigRequestTime);
            } catch (NumberFormatException e) {
                if (parameters != null && null != parameters.mBrameNoAd) {
                    parameters.mBrameNoAd.reportException(e, "TAG_CONFIG_REQUEST_TIME = " + nextConfigRequestTime);
                }
            }
            parameters.nextConfigRequestTimeInterval = seconds * 1000.0;
        }
        String adRequestTimeout = objectHelper.getValue("adRequestTimeoutSeconds");
        if (!Util.isNull(adRequestTimeout)) {
            // Same conversion with a 4-second fallback, so bad input yields 4000.0.
            double seconds = 4.0;
            try {
                seconds = Double.parseDouble(adRequestTimeout);
            } catch (NumberFormatException e) {
                if (parameters != null && null != parameters.mBrameNoAd) {
                    parameters.mBrameNoAd.reportException(e, "TAG_AD_REQUEST_TIMEOUT = " + adRequestTimeout);
                }
            }
            parameters.adRequestTimeOut = seconds * 1000.0;
        }
        RLog.d("nextConfigRequestTimeIntervalSeconds : " + parameters.nextConfigRequestTimeInterval);
        RLog.d("adRequestTimeoutSeconds : " + parameters.adRequestTimeOut);

        String wrapperLevels = objectHelper.getValue("wrapperLevels");
        if (!Util.isNull(wrapperLevels)) {
            try {
                // Only an integer string changes wrapperLevels; "2.5" is reported and the previous
                // value is kept.
                parameters.wrapperLevels = Integer.parseInt(wrapperLevels);
            } catch (NumberFormatException e) {
                if (parameters != null && null != parameters.mBrameNoAd) {
                    parameters.mBrameNoAd.reportException(e, "wrapperLevels = " + wrapperLevels);
                }
            }
        }
        RLog.d("wrapperLevels : " + parameters.wrapperLevels);

        String tapExpireTime = objectHelper.getValue("tapExpireTime");
        if (!Util.isNull(tapExpireTime)) {
            try {
                // Seconds become whole milliseconds by truncation: "1.5" gives 1500, and "0.0005"
                // gives 0.
                float milliseconds = Float.parseFloat(tapExpireTime) * 1000.0F;
                parameters.tapExpireTime = (int) milliseconds;
            } catch (NumberFormatException e) {
                RLog.d("setTapExpireTime NumberFormatException: " + e);
                if (parameters != null && null != parameters.mBrameNoAd) {
                    parameters.mBrameNoAd.reportException(e, "TAG_TAP_EXPIRE_TIME = " + tapExpireTime);
                }
            }
        }
        RLog.d("tapExpireTime : " + parameters.tapExpireTime);

        objectHelper.setAdType();

        // The URL entries for each control go straight into uiHashMap, and only when non-empty.
        objectHelper.setUiHashMap("closeDisplayButtonVisible");
        objectHelper.setUiHashMap("closeDisplayButtonPosition");
        objectHelper.setUiHashMap("closeDisplayButtonSize");
        String closeDisplayButtonUrl = objectHelper.getValue("closeDisplayButtonUrl");
        if (!Util.isNull(closeDisplayButtonUrl)) {
            objectHelper.uiHashMap.put("closeDisplayButtonUrl", closeDisplayButtonUrl);
        }
        objectHelper.setUiHashMap("skipButtonVisible");
        objectHelper.setUiHashMap("skipButtonPosition");
        objectHelper.setUiHashMap("skipButtonSize");
        String skipButtonUrl = objectHelper.getValue("skipButtonUrl");
        if (!Util.isNull(skipButtonUrl)) {
            objectHelper.uiHashMap.put("skipButtonUrl", skipButtonUrl);
        }
        objectHelper.setUiHashMap("countDownTimerVisible");
        objectHelper.setUiHashMap("countDownTimerPosition");
        objectHelper.setUiHashMap("countDownTimerSize");
        String countDownTimerUrl = objectHelper.getValue("countDownTimerUrl");
        if (!Util.isNull(countDownTimerUrl)) {
            objectHelper.uiHashMap.put("countDownTimerUrl", countDownTimerUrl);
        }
        objectHelper.setUiHashMap("allowDeviceBackButtonPress");
        objectHelper.setUiHashMap("mapUrlRequests");

        // Defaults are already millisecond strings, but parsed values come back as double text:
        // "5" gives "5000.0" while a missing value gives "1000".
        String skipButtonDelay = getMillisecondsValue(objectHelper, "skipButtonDelaySeconds", "1000", "TAG_SKIP_BUTTON_DELAY");
        String closeDisplayButtonDelay = getMillisecondsValue(objectHelper, "closeDisplayButtonDelaySeconds", "1000", "TAG_CLOSE_DISPLAY_BUTTON_DELAY");
        String vpaidTimeout = getMillisecondsValue(objectHelper, "vpaidTimeoutSeconds", "1000", "TAG_VPAID_TIMEOUT");
        String adLoadedTimeout = getMillisecondsValue(objectHelper, "adLoadedTimeoutSeconds", "1000", "TAG_AD_LOADED_TIMEOUT");
        String startAdTimeout = getMillisecondsValue(objectHelper, "startAdTimeoutSeconds", "1000", "TAG_START_AD_TIMEOUT");
        String adPlayingTimeout = getMillisecondsValue(objectHelper, "adPlayingTimeoutSeconds", "2000", "TAG_AD_PLAYING_TIMEOUT");
        String adResumeTimeout = getMillisecondsValue(objectHelper, "adResumeTimeoutSeconds", "600000", "TAG_AD_RESUME_TIMEOUT");
        String heartbeatTimeout = getMillisecondsValue(objectHelper, "heartbeatTimeoutSeconds", "3000", "TAG_HEARTBEAT_TIMEOUT");

        objectHelper.uiHashMap.put("vpaidTimeoutSeconds", vpaidTimeout);
        objectHelper.uiHashMap.put("adLoadedTimeoutSeconds", adLoadedTimeout);
        objectHelper.uiHashMap.put("startAdTimeoutSeconds", startAdTimeout);
        objectHelper.uiHashMap.put("adPlayingTimeoutSeconds", adPlayingTimeout);
        objectHelper.uiHashMap.put("adResumeTimeoutSeconds", adResumeTimeout);
        objectHelper.uiHashMap.put("heartbeatTimeoutSeconds", heartbeatTimeout);
        objectHelper.uiHashMap.put("skipButtonDelaySeconds", skipButtonDelay);
        objectHelper.uiHashMap.put("closeDisplayButtonDelaySeconds", closeDisplayButtonDelay);
        // The parameters take the helper's uiHashMap object itself, holding the settings and
        // timeouts gathered above.
        parameters.uiHashMap = objectHelper.uiHashMap;
        RLog.d("UI Params : " + parameters.getUiHashMap());

        RLog.d("TRACKING ************************************** ");
        // masterTracking is handled before appTracking.
        objectHelper.setTracking("masterTracking");
        objectHelper.setTracking("appTracking");
        RLog.d("TRACKING : " + parameters.getTrackingHashMap().toString());

        objectHelper.setAdMediation();
        objectHelper.setVastTrackingHeaders();

        // Notify the listener that the config has been loaded
        ConfigParser parser = objectHelper.rhythmConfigHelper.configParser;
        if (parser.serverConfigAPI != null) {
            parser.serverConfigAPI.rhythmServerConfigInterface.configLoaded(parameters);
        }
    }

    /**
     * Reads a value in seconds and returns it in milliseconds as a string, or the default value.
     */
    private static String getMillisecondsValue(RhythmConfigObjectHelper objectHelper, String key, String defaultValue, String tag) {
        String value = objectHelper.getValue(key);
        String milliseconds = defaultValue;
        if (!Util.isNull(value)) {
            try {
                // Unparseable input is reported with the given tag and the default is returned
                // unchanged.
                milliseconds = String.valueOf(Double.parseDouble(value) * 1000.0);
            } catch (NumberFormatException e) {
                RhythmAdParameters parameters = objectHelper.rhythmAdParameters;
                if (parameters != null && null != parameters.mBrameNoAd) {
                    parameters.mBrameNoAd.reportException(e, tag + " = " + value);
                }
            }
        }
        return milliseconds;
    }

    // ======================================= MEDIATION PARSING METHODS =========================================

    private void replaceAllMacros(Object json, String topLevelValue, String key) throws JSONException {
        // The walk only starts when the stored text and key are non-empty. Below, topLevelValue
        // only gates recursion, while each leaf re-reads the stored text.
        if (!Util.isNull(topLevelValue) && !Util.isNull(key)) {
            replaceAllMacrosInToplevel(json, topLevelValue, key);
        }
    }

    /**
     * Arrays and objects are re-parsed from their text and walked element by element, so the walk
     * reads copies. Only String leaves are expanded, and each result is written back through
     * replaceTopLevelValue. Numbers, booleans and nulls pass through unchanged.
     */
    private void replaceAllMacrosInToplevel(Object json, String topLevelValue, String key) throws JSONException {
        if (json instanceof JSONArray) {
            if (json != null) {
                String jsonString = json.toString();
                if (!Util.isNull(jsonString)) {
                    JSONArray array = new JSONArray(jsonString);
                    for (int i = 0; i < array.length(); i++) {
                        Object obj = array.get(i);
                        if (obj != null) {
                            replaceAllMacros(obj, topLevelValue, key);
                        }
                    }
                }
            }
        } else if (json instanceof JSONObject) {
            parseJsonObject(json, topLevelValue, key);
        } else if (json instanceof String) {
            String original = json.toString();
            // Only leaves beginning with "http:" or "https:" have their substituted values
            // URL-encoded.
            boolean isUrlEncodingRequired = original.startsWith("http:") || original.startsWith("https:");
            // The write-back replaces over the whole serialized value, so every identical
            // occurrence of this leaf changes; in array or object text the leaf is a quoted JSON
            // string.
            String macroReplaced = getMacroReplaced(original, isUrlEncodingRequired);
            // Re-read the stored value so earlier replacements for this key are kept
            String currentTopLevelValue = getTopLevelValue(key);
            // A top-level string is replaced whole; for array or object text the quoted leaf is
            // swapped inside the serialized form.
            if (currentTopLevelValue.equals(original)) {
                currentTopLevelValue = macroReplaced;
            } else {
                currentTopLevelValue = currentTopLevelValue.replace(ConfigResolver.jsonString(original),
                        ConfigResolver.jsonString(macroReplaced));
            }
            // Writing after each leaf means the next leaf's getTopLevelValue sees every earlier
            // replacement for this key.
            replaceTopLevelValue(key, currentTopLevelValue);
        }
    }

    /**
     * Walks each member value of the object; member names are never expanded.
     */
    private void parseJsonObject(Object json, String topLevelValue, String key) throws JSONException {
        if (json == null) {
            return;
        }
        String jsonString = json.toString();
        if (Util.isNull(jsonString)) {
            return;
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        for (Iterator i = jsonObject.keys(); i.hasNext(); ) {
            String newKey = (String) i.next();
            Object newJsonObj = jsonObject.get(newKey);
            replaceAllMacros(newJsonObj, topLevelValue, key);
        }
    }

    /**
     * Keeps the stored type: array and object text is re-parsed, and empty text is ignored for
     * them. A String entry takes the value as given, even empty. A missing entry, or one of any
     * other type, is left alone. Malformed text throws JSONException to the caller.
     */
    private void replaceTopLevelValue(String key, String value) throws JSONException {
        synchronized (RhythmAdParameters.configLock) {
            if (configKeyValuePairs != null ) {
                Object json = configKeyValuePairs.get(key);
                if (json == null) {
                    return;
                }
                if (json instanceof JSONArray) {
                    if (!Util.isNull(value)) {
                        configKeyValuePairs.put(key, new JSONArray(value));
                    }
                } else if (json instanceof JSONObject) {
                    if (!Util.isNull(value)) {
                        configKeyValuePairs.put(key, new JSONObject(value));
                    }
                } else if (json instanceof String) {
                    configKeyValuePairs.put(key, value);
                }

            }
        }
    }

    /**
     * Unlike getValue, this returns null when the key is absent or its value is null. JSON text
     * may escape '/' as "\/", and it is unescaped so the text matches the raw leaf strings that
     * replaceAllMacrosInToplevel searches for.
     */
    private String getTopLevelValue(String key) {
        String value=null;

        synchronized (RhythmAdParameters.configLock)
        {
            if(configKeyValuePairs!=null && configKeyValuePairs.containsKey(key))
            {
                Object valueObject = configKeyValuePairs.get(key);
                if (valueObject != null) {
                    value=valueObject.toString();
                    if (value != null) {
                        value = value.replace("\\/\\/", "//").replace("\\/", "/");
                    }
                }
                else
                {
                    RLog.d("configKeyValuePairs had key "+key+" with a value of null");
                }
            }

        }

        return value;
    }

    /**
     * Rebuilds "adMediation", an object mapping placement ids to arrays of mediation objects. Each
     * rebuilt entry keeps only deviceType, valueMapping and the expanded name, url and headers;
     * any other fields are dropped. Placements whose value is not an array are left out of the
     * result. The value-mapped map is reset for each mediation, so one entry's mappings never
     * reach the next.
     */
    private void doValueMappingForAdMediation(String key) throws JSONException {
        JSONObject adMediationJsonObject = new JSONObject();

        String originalValue = getTopLevelValue(key);
        if(Util.isNull(originalValue))
        {
            return;
        }


        JSONObject placementObject = new JSONObject(originalValue);

        JSONArray mediations = null;
        JSONArray adMediationsJsonArray;


        Iterator<String> keys = placementObject.keys();
        String placementId = null;

        while (keys.hasNext()) {
            placementId = keys.next();
            mediations = null;
            if (Util.jsonHasArray(placementObject, placementId)) {
                mediations = placementObject.getJSONArray(placementId);
            }
            if (mediations == null) {
                continue;
            } else {
                adMediationsJsonArray = new JSONArray();
            }


            for (int i = 0; i < mediations.length(); i++) {

                JSONObject adMediationObj = new JSONObject();
                JSONObject mediation = null;

                try {
                    mediation = mediations.getJSONObject(i);
                } catch (JSONException jex) {
                    RLog.d("JSONException in mediations.getJSONObject: " + jex);
                    if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {

                        rhythmAdParameters.mBrameNoAd.reportException(jex);
                    }
                }

                if (mediation != null) {

                    useValueMappedHashMap = false;
                    valueMappedUserAndSdKHashMap.clear();


                    // Picks deviceType[sdk deviceType][sdk orientation] and turns its members into
                    // direct macro values. Example: {"phone":{"portrait":{"adWidth":"320"}}} with
                    // SDK values "phone" and "portrait" makes [adWidth] resolve to "320" in this
                    // entry. The macro values are used only when the orientation is found.
                    if (mediation.has("deviceType")) {

                        JSONObject deviceTypeObject = mediation.getJSONObject("deviceType");
                        if (sdkHashMap != null && valueMappedUserAndSdKHashMap != null && deviceTypeObject != null) {
                            adMediationObj.put("deviceType", deviceTypeObject);    //Adding to adMediations Object member
                            String sdkDeviceType = sdkHashMap.get("deviceType");
                            if (deviceTypeObject.has(sdkDeviceType)) {
                                JSONObject sdkDeviceTypeObject = deviceTypeObject.getJSONObject(sdkDeviceType);
                                if (sdkDeviceTypeObject != null) {
                                    String sdkOrientation = sdkHashMap.get("orientation");
                                    if (sdkDeviceTypeObject.has(sdkOrientation)) {
                                        JSONObject sdkDeviceTypeOrientationBasedObject = sdkDeviceTypeObject.getJSONObject(sdkOrientation);
                                        Iterator<String> deviceTypeIterator = sdkDeviceTypeOrientationBasedObject.keys();
                                        useValueMappedHashMap = true;
                                        String currentKey = null;
                                        String currentValue = null;
                                        while (deviceTypeIterator.hasNext()) {
                                            currentKey = deviceTypeIterator.next();
                                            currentValue = sdkDeviceTypeOrientationBasedObject.getString(currentKey);
                                            valueMappedUserAndSdKHashMap.put(currentKey, currentValue);
                                        }
                                    }

                                }
                            }
                        }
                    }

                    // The mapping is applied after deviceType, and mapHashMapValues skips keys
                    // already present, so deviceType values take priority. Mapped values are
                    // turned on even when no entry ends up matching.
                    if (mediation.has("valueMapping")) {
                        RLog.i(" ===========This key " + key + " needs valueMapping==========" + placementId);
                        useValueMappedHashMap = true;
                        if (mediation.has("valueMapping")) {
                            JSONObject valueMapping = mediation.getJSONObject("valueMapping");
                            adMediationObj.put("valueMapping", valueMapping);   //Adding to adMediations Object member
                            mapHashMapValues(valueMapping);
                        }
                    }


                    try {

                        String name;
                        String url;
                        String headerStr;

                        // The name is expanded without encoding, the url with URL encoding, and
                        // each header value without encoding.
                        if (mediation.has("name")) {
                            name = mediation.getString("name");
                            adMediationObj.put("name", getMacroReplaced(name, false));    //Adding to adMediations Object member
                        }
                        if (mediation.has("url")) {
                            url = mediation.getString("url");
                            adMediationObj.put("url", getMacroReplaced(url, true));   //Adding to adMediations Object member

                        }
                        if (mediation.has("headers")) {
                            headerStr = mediation.getString("headers");
                            if (!Util.isNull(headerStr)) {

                                JSONObject headers = new JSONObject(headerStr);
                                Iterator<String> headerKeys = headers.keys();

                                while (headerKeys.hasNext()) {
                                    String headerKey = headerKeys.next();
                                    String headerValue = headers.getString(headerKey);

                                    headerValue = getMacroReplaced(headerValue, false);
                                    headers.put(headerKey, headerValue);
                                }
                                adMediationObj.put("headers", headers);   //Adding to adMediations Object member
                            }
                        }


                    } catch (JSONException ex) {

                        RLog.d("JSONException in doValueMappingForAdMediation(): " + ex);
                        if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {

                            rhythmAdParameters.mBrameNoAd.reportException(ex);
                        }
                    } catch (Exception ex) {
                        if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {

                            rhythmAdParameters.mBrameNoAd.reportException(ex);
                        }
                    }

                    // The entry is added even if a step above threw, keeping whatever fields were
                    // set before the failure.
                    adMediationsJsonArray.put(adMediationObj);
                }

            }
            // A placement with an array but no usable objects is stored with an empty array.
            adMediationJsonObject.put(placementId, adMediationsJsonArray);
        }


        // Turning mapping off again stops later getMacroReplaced calls, such as tracking URLs,
        // from using the last mediation's values.
        useValueMappedHashMap = false;
        valueMappedUserAndSdKHashMap.clear();

        // Stored as a JSONObject when the original entry was one; if it was a String the JSON text
        // is stored instead.
        replaceTopLevelValue("adMediation", adMediationJsonObject.toString());          //Finally save the mediation object to the config values.
        RLog.d("======== mediation object==================== " + getTopLevelValue("adMediation"));

    }

}
