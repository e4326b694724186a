/*
 * Merges ad settings from stored extras, SDK-supplied values and app-supplied values into one
 * working map, then fills "[key]" placeholders from that map. loadConfig runs the full pass in
 * order: it loads the maps, seeds reserved keys, copies SDK values, checks and layers app values,
 * fills defaults, picks variables, resolves placeholders inside every setting, and rebuilds the
 * adMediation entry. It then copies parsed values into static AdSettings fields and into the
 * parser's raw-settings map. replacePlaceholders and resolveWithOverrides reuse the same machinery
 * on later templates and depend on loadSettings having run and on reservedKeys as loadConfig left
 * them. The settings map, key sets, reserved list and value-mapping state are shared instance
 * fields, so calls on one instance must not overlap.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigResolver {

    /**
     * Working settings map that every resolution step reads and writes; values may be plain
     * strings, JSONArray or JSONObject instances, or other objects. It is null until loadSettings
     * runs.
     */
    private HashMap<String, Object> settingsValues;
    /**
     * Replaced wholesale by loadSettings; the initial empty maps only matter if the key sets are
     * read before that.
     */
    private HashMap<String, String> appValues = new HashMap<>();
    private HashMap<String, String> sdkValues = new HashMap<>();
    /**
     * The three key sets are keySet views taken in loadSettings, tied to the map instances held at
     * that moment. If settingsValues is later reassigned, settingKeys still reflects the earlier
     * map.
     */
    private Set<String> appKeys;
    private Set<String> sdkKeys;
    private Set<String> settingKeys;
    /**
     * Placeholder key to replacement text for the mediation entry currently being built;
     * resolvePlaceholders consults it only while useValueMappings is true.
     */
    private HashMap<String, String> valueMappings = new HashMap<String, String>();
    private boolean useValueMappings = false;
    /**
     * Recreated by every loadSettings call, so parser state from an earlier load is dropped.
     */
    private AdMediationParser config = null;
    /**
     * Names whose "[name]" placeholders resolvePlaceholders leaves in place. loadConfig appends to
     * this list on each call, so repeated calls add duplicates, which the contains checks
     * tolerate.
     */
    private ArrayList<String> reservedKeys = new ArrayList<>();

    /**
     * Must run before any other method, because settingsValues and the key sets start null.
     * Reloading discards any edits made to the previous map reference unless they were written
     * back through AdSettings.setExtras.
     */
    protected final void loadSettings() {
        settingsValues = AdSettings.getExtras();
        appValues = AdSettings.getAppValues();
        sdkValues = AdSettings.validateMap(AdSettings.sdkValues);
        settingKeys = settingsValues.keySet();
        appKeys = appValues.keySet();
        sdkKeys = sdkValues.keySet();
        config = new AdMediationParser();
    }

    /**
     * Missing keys and null values both give "", which is what the isBlank checks elsewhere rely
     * on. JSON-valued settings come back as their JSON text, which is how "variables",
     * "defaultValues" and "lockedKeys" get parsed.
     */
    final String getValue(String key) {
        String value = "";
        Object object = settingsValues.get(key);
        if (object != null) {
            value = object.toString();
        }
        return value;
    }

    /**
     * App values are substituted first and SDK values second, so when both maps hold the same key,
     * the app value wins. Example: appValues {"userId":"42"} turns "id=[userId]" into "id=42". A
     * key that already contains "[" is used verbatim as its own token.
     */
    final String replacePlaceholders(String template) {
        for (String key : appKeys) {
            String token = key;
            if (!key.contains("[")) {
                token = "[" + key.trim() + "]";
            }
            // String.replace swaps every occurrence of the token, not just the first.
            if (template.contains(token)) {
                template = template.replace(token, appValues.get(key));
            }
        }
        // This pass runs on text already changed by the app pass, so an app value that contains an
        // SDK placeholder gets that placeholder filled too.
        for (String key : sdkKeys) {
            String token = key;
            if (!key.contains("[")) {
                token = "[" + key.trim() + "]";
            }
            if (template.contains(token)) {
                template = template.replace(token, sdkValues.get(key));
            }
        }
        // Whatever remains is resolved against settings and variables, with no URL encoding.
        template = resolvePlaceholders(template, false);
        return template;
    }

    /**
     * "defaultValues" is JSON object text mapping setting names to strings. Each default fills a
     * setting only when that setting is missing or blank. Example: default
     * {"skipButtonVisible":"true"} sets an empty setting to "true" but leaves an existing "false"
     * alone.
     */
    private void applyDefaultValues() throws JSONException {
        String defaultValues = getValue("defaultValues");
        if (!DeviceUtils.isBlank(defaultValues)) {
            JSONObject defaultValuesJson = new JSONObject(defaultValues);
            Iterator<?> keys = defaultValuesJson.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = defaultValuesJson.getString(key);
                String settingValue = "";
                if (settingsValues.containsKey(key)) {
                    settingValue = settingsValues.get(key).toString();
                }
                if (DeviceUtils.isBlank(settingValue)) {
                    settingsValues.put(key, value);
                }
            }
        }
    }

    /**
     * "variables" is JSON object text mapping a variable name to an array of candidate strings.
     * Candidates are tried in array order through applyVariable, and the first accepted one
     * becomes the variable's setting value.
     */
    private void applyVariables() throws JSONException {
        String variables = getValue("variables");
        if (!DeviceUtils.isBlank(variables)) {
            JSONObject variablesJson = new JSONObject(variables);
            Iterator<?> keys = variablesJson.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONArray variableArray = variablesJson.getJSONArray(key);
                // the first candidate that can be applied wins
                for (int i = 0; i < variableArray.length(); i++) {
                    String value = variableArray.getString(i);
                    if (applyVariable(key, value)) {
                        break;
                    }
                }

            }
        }
        // The map is written to AdSettings and read back, so settingsValues afterwards refers to
        // whatever getExtras returns.
        AdSettings.setExtras(settingsValues);
        settingsValues = AdSettings.getExtras();
    }

    /**
     * Blanks the variable first, so the variable is defined as "" even when no candidate is
     * accepted, and a candidate that refers only to its own variable does not count. A candidate
     * is accepted if it contains any reserved placeholder, or the placeholder of any setting whose
     * value is non-blank. Example: "[deviceType]-[zone]" is accepted when deviceType alone is set.
     */
    private boolean applyVariable(String key, String variable) {
        boolean isVariableEnabled = false;
        settingsValues.put(key, "");
        for (String settingKey : settingKeys) {
            String value = settingsValues.get(settingKey).toString();
            String placeholder = toPlaceholder(settingKey);
            boolean keyAvailable = false;
            // The reserved check does not depend on settingKey; it sets the flag on any pass as
            // long as settingKeys is non-empty.
            for (int i = 0; i < reservedKeys.size(); i++) {
                String reservedKey = toPlaceholder(reservedKeys.get(i));
                if (variable.contains(reservedKey)) {
                    keyAvailable = true;
                    break;
                }
            }
            if (keyAvailable || (variable.trim().contains(placeholder.trim()) && !DeviceUtils.isBlank(value))) {
                isVariableEnabled = true;
            }
        }

        if (isVariableEnabled) {
            settingsValues.put(key, variable);
        }
        return isVariableEnabled;
    }

    /**
     * valueMapping maps a setting name to a table of current value to replacement. Example:
     * {"size":{"small":"300x250"}} with size "small" records size→"300x250". A key already
     * recorded, such as one from the deviceType table that buildAdMediation reads first, is not
     * overwritten.
     */
    private void collectValueMappings(JSONObject valueMapping) throws JSONException {
        Iterator<?> keysIterator = valueMapping.keys();
        while (keysIterator.hasNext()) {
            String mKey = (String) keysIterator.next();
            if (settingsValues.containsKey(mKey)) {
                String mValue = settingsValues.get(mKey).toString();
                JSONObject valueMappingObject = valueMapping.getJSONObject(mKey);
                if (valueMappingObject.has(mValue) && !(valueMappings.containsKey(mKey))) {
                    mValue = valueMappingObject.getString(mValue);
                    valueMappings.put(mKey, mValue);
                }
            }
        }
    }

    /**
     * Settings are reloaded on every call and the overrides are put on top of a copy, so they win over
     * stored values. Reserved keys and value-mapping state are whatever the last loadConfig left.
     */
    public final String resolveWithOverrides(String template, boolean urlEncode,
                                       HashMap<String, String> settingsOverride) {
        loadSettings();
        if (settingsOverride != null) {
            // The copy keeps the overrides out of the map that AdSettings.getExtras returned, so
            // they affect only this call.
            settingsValues = new HashMap<String, Object>(settingsValues);
            for (String key : settingsOverride.keySet()) {
                settingsValues.put(key, settingsOverride.get(key));
            }
        }
        return resolvePlaceholders(template, urlEncode);
    }

    /**
     * Works in two phases. First, each variable's "[name]" is replaced by its chosen candidate
     * text, which may itself contain placeholders. Second, any remaining placeholders are resolved
     * from value mappings and settings, which gives variables one level of nesting.
     */
    private String resolvePlaceholders(String template, boolean urlEncode) {
        try {
            String variables = getValue("variables");

            if (!DeviceUtils.isBlank(variables)) {
                JSONObject jsonObject = new JSONObject(variables);
                Iterator<?> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String keyPlaceHolder = toPlaceholder(key);
                    if (settingsValues.containsKey(key)) {
                        if (template.contains(keyPlaceHolder)) {
                            template = template.replace(keyPlaceHolder, settingsValues.get(key).toString());
                        }
                    }
                }
            }
            // Splitting on "[" and then taking the text before the first "]" yields candidate
            // keys. Example: "a=[x]&b=[y]" splits into "a=", "x]&b=" and "y]", giving the keys
            // "a=", "x" and "y". "a=" matches no setting and is left untouched.
            if (template.contains("[") && template.contains("]")) {
                String[] placeholders = template.split("\\[");
                for (int i = 0; i < placeholders.length; i++) {
                    String[] keys = placeholders[i].split("\\]");
                    // A piece that is exactly "]" (from "[]") splits into an empty array, because
                    // trailing empty strings are dropped; this guard skips it.
                    if (keys.length > 0) {
                        String placeholderKey = keys[0];
                        String placeholder = toPlaceholder(placeholderKey);
                        // Reserved placeholders such as "[eventName]" survive so they can be
                        // filled later by callers.
                        if (reservedKeys.contains(placeholderKey)) {
                            continue;
                        }
                        // Value mappings are applied before settings. Once the mapped text
                        // replaces the placeholder, the settings step below finds nothing left to
                        // replace, so the mapped value wins.
                        if (!DeviceUtils.isBlank(placeholderKey) && useValueMappings
                                && valueMappings.containsKey(placeholderKey)) {
                            String valueMap = valueMappings.get(placeholderKey);
                            if (urlEncode) {
                                valueMap = DeviceUtils.urlEncode(valueMap);
                            }
                            template = template.replace(placeholder, valueMap);
                        }
                        // urlEncode applies to each substituted value, not to the template around
                        // it. JSON-valued settings are inserted as their JSON text.
                        if (!DeviceUtils.isBlank(placeholderKey) && settingsValues.containsKey(placeholderKey)) {
                            String settingsValue = settingsValues.get(placeholderKey).toString();
                            if (urlEncode) {
                                settingsValue = DeviceUtils.urlEncode(settingsValue);
                            }
                            template = template.replace(placeholder, settingsValue);
                        }
                        // placeholders of locked keys that are still unresolved are removed
                        String lockedKeys = getValue("lockedKeys");
                        if (!DeviceUtils.isBlank(lockedKeys)) {
                            JSONObject jsonObject = new JSONObject(lockedKeys);
                            if (!DeviceUtils.isBlank(placeholderKey) && jsonObject.has(placeholderKey)) {
                                if (!reservedKeys.contains(placeholderKey)) {
                                    template = template.replace(placeholder, "");
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // malformed config: keep what has been resolved so far
        }
        return template;
    }

    /**
     * Keys containing "[" are returned unchanged; other keys are trimmed and bracketed, so " zone
     * " becomes "[zone]". replacePlaceholders inlines the same rule.
     */
    private static String toPlaceholder(String key) {
        String token = key;
        if (!key.contains("[")) {
            token = "[" + key.trim() + "]";
        }
        return token;
    }

    /**
     * SDK values overwrite settings with the same key. This runs before validateAppSettings, so
     * app values are weighed against SDK-set values.
     */
    private void copySdkValues() {
        for (String key : sdkKeys) {
            String value = sdkValues.get(key);
            settingsValues.put(key, value);
        }
    }

    /**
     * Checks each app value against a format chosen by its key and skips values that fail. Flags
     * take a number with % or px, or true/false/yes/no. Positions are JSON objects keyed
     * right/top/left/bottom with % or px values. Sizes are JSON objects keyed width/height with px
     * values. All other keys pass.
     */
    private void validateAppSettings() throws JSONException {
        JSONObject lockedKeys = null;
        String lockedKeysStr = getValue("lockedKeys");
        if (!DeviceUtils.isBlank(lockedKeysStr)) {
            lockedKeys = new JSONObject(lockedKeysStr);
        }
        for (String key : appKeys) {
            boolean appKeyValidate = false;
            String appKeyValue = appValues.get(key);
            switch (key) {
                case "fullscreen":
                case "closeDisplayButtonVisible":
                case "skipButtonVisible":
                case "countDownTimerVisible":
                case "allowDeviceBackButtonPress":
                    // Pattern.matches needs the whole string to match, so "true " with a trailing
                    // space fails.
                    appKeyValidate = Pattern.matches("(\\d+(%|px)|true|false|yes|no)",
                            appKeyValue);
                    break;
                case "closeDisplayButtonPosition":
                case "skipButtonPosition":
                case "countDownTimerPosition":
                    appKeyValidate = matchesPattern(appKeyValue,
                            "(\\d+(%|px))", "(right|top|left|bottom)");
                    break;
                case "closeDisplayButtonSize":
                case "skipButtonSize":
                case "countDownTimerSize":
                    appKeyValidate = matchesPattern(appKeyValue,
                            "(\\d+(px))", "(width|height)");
                    break;
                default:
                    appKeyValidate = true;
            }
            new StringBuilder(" ===========app developer=====  ")
                    .append(key).append(" is valid ")
                    .append(appKeyValidate);
            if (!appKeyValidate) {
                continue;
            }
            String settingValue = "";
            if (settingsValues.containsKey(key)) {
                settingValue = settingsValues.get(key).toString();
            }
            boolean isKeyLocked = false;
            if (lockedKeys != null && lockedKeys.has(key)) {
                // Only the exact string "yes" locks a key; any other value leaves it unlocked.
                isKeyLocked = lockedKeys.getString(key).equals("yes");
            }
            // a configured value is kept when the app gives none or the key is locked
            if (!DeviceUtils.isBlank(settingValue.trim())
                    && (DeviceUtils.isBlank(settingValue.trim()) || DeviceUtils.isBlank(appKeyValue) || isKeyLocked)) {
                // Example: setting "false", app value "true", unlocked: the app value goes
                // through. The same case with the key locked keeps "false". A blank setting always
                // takes the app value.
                continue;
            } else {
                String value = appKeyValue;
                // These four flags are normalised to "true" or "false". The result is "false" if
                // either the app value or the current setting matches the hidden pattern. Example:
                // app "yes" with setting "no" gives "false", while app "yes" with setting "" gives
                // "true". Any % or px number, such as "10px", also counts as hidden. fullscreen is
                // stored as given.
                if (key.equals("closeDisplayButtonVisible")
                        || key.equals("skipButtonVisible")
                        || key.equals("countDownTimerVisible")
                        || key.equals("allowDeviceBackButtonPress")) {
                    String hiddenRegExp = "(\\d+(%|px)|false|no)";
                    value = "true";
                    if (Pattern.matches(hiddenRegExp, appKeyValue) || Pattern.matches(hiddenRegExp, settingValue)) {
                        value = "false";
                    }
                    new StringBuilder(" =========== value priority================ ").append(hiddenRegExp).append(" , ").append(appKeyValue);
                }
                settingsValues.put(key, value);
            }
        }
    }

    /**
     * Resolves placeholders inside every setting except "variables", "lockedKeys" and the variable
     * names themselves; those keep their candidate text and are expanded when inserted elsewhere.
     * adMediation is rebuilt entry by entry instead of resolved as a plain value.
     */
    private void resolveSettings() throws JSONException {

        for (String key : settingKeys) {
            if (key.equals("variables")) {
                continue;
            }
            if (key.equals("lockedKeys")) {
                continue;
            }
            String variables = getValue("variables");
            boolean isVariable = false;
            if (!DeviceUtils.isBlank(variables)) {
                JSONObject jsonObject = new JSONObject(variables);
                isVariable = jsonObject.has(key);
            }
            if (!isVariable) {
                if (key.equals("adMediation")) {
                    buildAdMediation(key);
                } else {
                    // The current value decides the branch in resolveValue: array, object or
                    // string. Other types are left unchanged.
                    resolveValue(settingsValues.get(key), getRawValue(key), key);
                }
            }
        }
        AdSettings.setExtras(settingsValues);
    }

    /**
     * Step order matters. SDK copy precedes app validation, app values precede defaults so that
     * defaults fill only gaps, variables follow defaults so candidates can rely on defaulted
     * settings, and placeholder resolution runs last over the final values.
     */
    protected final void loadConfig() throws JSONException {

        loadSettings();

        new StringBuilder("\nSDK hashmap : ").append(sdkValues.toString());
        new StringBuilder("APP hashmap : ").append(appValues.toString());

        // reserved keys are left unresolved by resolvePlaceholders
        reservedKeys.add("eventName");
        reservedKeys.add("vpaidEventParameters");
        reservedKeys.add("mediationName");
        reservedKeys.add("duration");

        // Each reserved key also gets a settings entry. Three of them hold their own names and are
        // therefore non-blank, while duration is blank.
        settingsValues.put("eventName", "eventName");
        settingsValues.put("vpaidEventParameters", "vpaidEventParameters");
        settingsValues.put("mediationName", "mediationName");
        settingsValues.put("duration", "");

        copySdkValues();
        validateAppSettings();

        applyDefaultValues();

        applyVariables();

        resolveSettings();

        // Each parser value is copied into AdSettings only when non-blank, so the previous static
        // value otherwise remains. Double.parseDouble and Integer.parseInt throw
        // NumberFormatException on non-numeric text; that is not a JSONException, so it escapes
        // loadConfig as well.
        String configFormatVersion = config.getSetting("configFormatVersion");
        if (!DeviceUtils.isBlank(configFormatVersion)) {
            AdSettings.configFormatVersion = Double.parseDouble(configFormatVersion);
        }

        new StringBuilder("\nconfigFormatVersion : ").append(AdSettings.configFormatVersion);

        String masterConfigUrl = config.getSetting("masterConfigUrl");
        if (!DeviceUtils.isBlank(masterConfigUrl)) {
            AdSettings.masterConfigUrl = masterConfigUrl;
        }
        String appConfigUrl = config.getSetting("appConfigUrl");
        if (!DeviceUtils.isBlank(appConfigUrl)) {
            AdSettings.appConfigUrl = appConfigUrl;
        }
        new StringBuilder("masterConfigUrl : ").append(AdSettings.masterConfigUrl);
        new StringBuilder("appConfigUrl : ").append(AdSettings.appConfigUrl);

        String vpaidTemplateUrl = config.getSetting("vpaidTemplateUrl");
        if (!DeviceUtils.isBlank(vpaidTemplateUrl)) {
            AdSettings.vpaidTemplateUrl = vpaidTemplateUrl;
        }
        String vastVpaidJs = config.getSetting("vastVpaidJs");
        if (!DeviceUtils.isBlank(vastVpaidJs)) {
            AdSettings.vastVpaidJs = vastVpaidJs;
        }
        String trackingUrl = config.getSetting("trackingUrl");
        if (!DeviceUtils.isBlank(trackingUrl)) {
            AdSettings.trackingUrl = trackingUrl;
        }
        String iframeTrackingDelegateUrl = config.getSetting("iframeTrackingDelegateUrl");
        if (!DeviceUtils.isBlank(iframeTrackingDelegateUrl)) {
            AdSettings.iframeTrackingDelegateUrl = iframeTrackingDelegateUrl;
        }
        new StringBuilder("vpaidTemplateUrl : ").append(AdSettings.vpaidTemplateUrl);
        new StringBuilder("vastVpaidJs : ").append(AdSettings.vastVpaidJs);

        String nextConfigRequestTimeIntervalSeconds = config.getSetting("nextConfigRequestTimeIntervalSeconds");
        if (!DeviceUtils.isBlank(nextConfigRequestTimeIntervalSeconds)) {
            // Seconds become milliseconds: "2.5" gives 2500.0.
            AdSettings.nextConfigRequestInterval = Double.parseDouble(nextConfigRequestTimeIntervalSeconds) * 1000;
        }
        String adRequestTimeoutSeconds = config.getSetting("adRequestTimeoutSeconds");
        if (!DeviceUtils.isBlank(adRequestTimeoutSeconds)) {
            AdSettings.adRequestTimeout = Double.parseDouble(adRequestTimeoutSeconds) * 1000;
        }

        new StringBuilder("nextConfigRequestTimeIntervalSeconds : ").append(AdSettings.nextConfigRequestInterval);
        new StringBuilder("adRequestTimeoutSeconds : ").append(AdSettings.adRequestTimeout);

        String wrapperLevels = config.getSetting("wrapperLevels");
        if (!DeviceUtils.isBlank(wrapperLevels)) {
            // Needs an integer string: "3" works, while "3.0" throws NumberFormatException.
            AdSettings.wrapperLevels = Integer.parseInt(wrapperLevels);
        }

        new StringBuilder("wrapperLevels : ").append(AdSettings.wrapperLevels);

        config.parseAdMediation();

        // Build setting list here
        config.storeRawSetting("closeDisplayButtonVisible");
        config.storeRawSetting("closeDisplayButtonPosition");
        config.storeRawSetting("closeDisplayButtonSize");
        // URL entries are added to rawSettings only when non-blank; otherwise no entry is put for
        // them here.
        String closeDisplayButtonUrl = config.getSetting("closeDisplayButtonUrl");
        if (!DeviceUtils.isBlank(closeDisplayButtonUrl)) {
            config.rawSettings.put("closeDisplayButtonUrl", closeDisplayButtonUrl);
        }
        config.storeRawSetting("skipButtonVisible");
        config.storeRawSetting("skipButtonPosition");
        config.storeRawSetting("skipButtonSize");
        String skipButtonUrl = config.getSetting("skipButtonUrl");
        if (!DeviceUtils.isBlank(skipButtonUrl)) {
            config.rawSettings.put("skipButtonUrl", skipButtonUrl);
        }
        config.storeRawSetting("countDownTimerVisible");
        config.storeRawSetting("countDownTimerPosition");
        config.storeRawSetting("countDownTimerSize");
        String countDownTimerUrl = config.getSetting("countDownTimerUrl");
        if (!DeviceUtils.isBlank(countDownTimerUrl)) {
            config.rawSettings.put("countDownTimerUrl", countDownTimerUrl);
        }

        config.storeRawSetting("allowDeviceBackButtonPress");

        config.storeRawSetting("mapUrlRequests");

        String skipButtonDelaySeconds = config.getSetting("skipButtonDelaySeconds");
        // Seconds are converted to milliseconds as text. A configured "1.5" becomes "1500.0"
        // through Double's string form, while the fallback "1000" has no decimal, so readers must
        // accept both forms.
        skipButtonDelaySeconds = (!DeviceUtils.isBlank(skipButtonDelaySeconds)) ? String.valueOf(Double.parseDouble(skipButtonDelaySeconds) * 1000) : "1000";
        String closeDisplayButtonDelaySeconds = config.getSetting("closeDisplayButtonDelaySeconds");
        closeDisplayButtonDelaySeconds = (!DeviceUtils.isBlank(closeDisplayButtonDelaySeconds)) ? String.valueOf(Double.parseDouble(closeDisplayButtonDelaySeconds) * 1000) : "1000";

        String vpaidTimeoutSeconds = config.getSetting("vpaidTimeoutSeconds");
        vpaidTimeoutSeconds = (!DeviceUtils.isBlank(vpaidTimeoutSeconds)) ? String.valueOf(Double.parseDouble(vpaidTimeoutSeconds) * 1000) : "1000";
        String adLoadedTimeoutSeconds = config.getSetting("adLoadedTimeoutSeconds");
        adLoadedTimeoutSeconds = (!DeviceUtils.isBlank(adLoadedTimeoutSeconds)) ? String.valueOf(Double.parseDouble(adLoadedTimeoutSeconds) * 1000) : "1000";
        String startAdTimeoutSeconds = config.getSetting("startAdTimeoutSeconds");
        startAdTimeoutSeconds = (!DeviceUtils.isBlank(startAdTimeoutSeconds)) ? String.valueOf(Double.parseDouble(startAdTimeoutSeconds) * 1000) : "1000";
        String adPlayingTimeoutSeconds = config.getSetting("adPlayingTimeoutSeconds");
        // Fallbacks differ by key: 2000 ms for ad playing, 600000 ms for resume, 3000 ms for
        // heartbeat, and 1000 ms for the others.
        adPlayingTimeoutSeconds = (!DeviceUtils.isBlank(adPlayingTimeoutSeconds)) ? String.valueOf(Double.parseDouble(adPlayingTimeoutSeconds) * 1000) : "2000";
        String adResumeTimeoutSeconds = config.getSetting("adResumeTimeoutSeconds");
        adResumeTimeoutSeconds = (!DeviceUtils.isBlank(adResumeTimeoutSeconds)) ? String.valueOf(Double.parseDouble(adResumeTimeoutSeconds) * 1000) : "600000";
        String heartbeatTimeoutSeconds = config.getSetting("heartbeatTimeoutSeconds");
        heartbeatTimeoutSeconds = (!DeviceUtils.isBlank(heartbeatTimeoutSeconds)) ? String.valueOf(Double.parseDouble(heartbeatTimeoutSeconds) * 1000) : "3000";

        config.rawSettings.put("vpaidTimeoutSeconds", vpaidTimeoutSeconds);
        config.rawSettings.put("adLoadedTimeoutSeconds", adLoadedTimeoutSeconds);
        config.rawSettings.put("startAdTimeoutSeconds", startAdTimeoutSeconds);
        config.rawSettings.put("adPlayingTimeoutSeconds", adPlayingTimeoutSeconds);
        config.rawSettings.put("adResumeTimeoutSeconds", adResumeTimeoutSeconds);
        config.rawSettings.put("heartbeatTimeoutSeconds", heartbeatTimeoutSeconds);

        config.rawSettings.put("skipButtonDelaySeconds", skipButtonDelaySeconds);
        config.rawSettings.put("closeDisplayButtonDelaySeconds", closeDisplayButtonDelaySeconds);

        // Assigns the map itself rather than a copy, so later changes to config.rawSettings show
        // through AdSettings.params.
        AdSettings.params = config.rawSettings;

        new StringBuilder("UI Params : ").append(AdSettings.getParams());

        config.parseTrackingEvents("masterTracking");
        config.parseTrackingEvents("appTracking");
        config.parseVastTrackingHeaders();

        new StringBuilder("TRACKING : ").append(AdSettings.getZonesByEvent().toString());

        config.parseAdMediationTypes();

        config.applyDefaultSettings();
        AdSettings.getExtras();
    }

    /**
     * json is the JSON text being checked, valueRegex is the regex every value must fully
     * match, and keyRegex is the regex every key must match. Unparseable text or any failing key or
     * value gives false, while an empty object "{}" passes. Example for sizes: {"width":"320px"}
     * passes and {"width":"50%"} fails.
     */
    private static boolean matchesPattern(String json, String valueRegex, String keyRegex) {
        boolean isValid = true;
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<?> jsonKeys = jsonObject.keys();
            while (jsonKeys.hasNext()) {
                String key = (String) jsonKeys.next();
                String value = jsonObject.getString(key);
                // Once a value fails, isValid stays false; the next key then takes the else branch
                // and stops the loop. Either way the result is false.
                if (isValid && Pattern.matches(keyRegex, key)) {
                    isValid = Pattern.matches(valueRegex, value);
                } else {
                    isValid = false;
                    break;
                }
            }
        } catch (JSONException e) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Walks arrays and objects down to string leaves. Each leaf is resolved, its text is replaced
     * in the key's current raw JSON, and the result is stored back, so edits from earlier leaves
     * carry over to later ones. In an array or object the replace hits every quoted occurrence of
     * the leaf, including identical leaves or matching object keys. Leaves starting with http: or
     * https: get their substituted values URL-encoded. Numbers, booleans and nulls are left as
     * they are.
     */
    private void resolveValue(Object value, String rawValue, String key) throws JSONException {
        if (value instanceof JSONArray) {
            // The array is rebuilt from its text, and each element is resolved against the key's
            // current raw text rather than this copy.
            JSONArray array = new JSONArray(value.toString());
            for (int i = 0; i < array.length(); i++) {
                resolveValue(array.get(i), rawValue, key);
            }
        } else if (value instanceof JSONObject) {
            resolveJsonObject(value, rawValue, key);
        } else if (value instanceof String) {
            String valueStr = value.toString();
            boolean urlEncode = false;
            if (valueStr.startsWith("http:") || valueStr.startsWith("https:")) {
                urlEncode = true;
            }
            valueStr = resolvePlaceholders(valueStr, urlEncode);
            // The raw text is read again for each leaf, so replacements stored by earlier leaves
            // are kept. Example: a plain string setting "size=[s]" with s "300" becomes
            // "size=300".
            String valueRaw = getRawValue(key);
            if (settingsValues.get(key) instanceof String) {
                valueRaw = valueRaw.replace(value.toString(), valueStr);
            } else {
                // In array or object text the leaf stands as a JSON string, quoted and escaped.
                valueRaw = valueRaw.replace(jsonString(value.toString()), jsonString(valueStr));
            }
            // The edited text is parsed back into the value's original type.
            storeTypedValue(key, valueRaw);
        }
    }

    private void resolveJsonObject(Object object, String rawValue, String key)
            throws JSONException {
        // Member values are resolved recursively; member names are not resolved on their own.
        JSONObject jsonObject = new JSONObject(object.toString());
        Iterator<?> keyIterator = jsonObject.keys();
        while (keyIterator.hasNext()) {
            String objectKey = (String) keyIterator.next();
            resolveValue(jsonObject.get(objectKey), rawValue, key);
        }
    }

    /**
     * Only array, object and string values are rewritten; a value of any other type is left
     * unchanged. If the edited text no longer parses, JSONException propagates through
     * resolveSettings and loadConfig.
     */
    private void storeTypedValue(String key, String value) throws JSONException {
        Object currentValue = settingsValues.get(key);
        if (currentValue instanceof JSONArray) {
            settingsValues.put(key, new JSONArray(value));
        } else if (currentValue instanceof JSONObject) {
            settingsValues.put(key, new JSONObject(value));
        } else if (currentValue instanceof String) {
            settingsValues.put(key, value);
        }
    }

    /** The text as a quoted JSON string, with "/" unescaped as getRawValue leaves it. */
    static String jsonString(String text) {
        return JSONObject.quote(text).replace("\\/", "/");
    }

    private String getRawValue(String key) {
        String value = settingsValues.get(key).toString();
        value = value.replace("\\/\\/", "//").replace("\\/", "/");
        return value;
    }

    /**
     * adMediation maps each group name to an array of entries, and each entry needs name, url and
     * headers. The rebuilt entry keeps deviceType, valueMapping, name, url and headers with
     * placeholders resolved; any other fields are not copied.
     */
    private void buildAdMediation(String key) throws JSONException {

        JSONObject adMediationObject = new JSONObject();
        String value = getRawValue(key);

        JSONObject adMediation = new JSONObject(value);
        Iterator<?> jsonObjectIterator = adMediation.keys();
        while (jsonObjectIterator.hasNext()) {
            String jsonObjectKey = (String) jsonObjectIterator.next();
            JSONArray mediationArray = adMediation.getJSONArray(jsonObjectKey);
            JSONArray newMediationArray = new JSONArray();
            for (int i = 0; i < mediationArray.length(); i++) {
                JSONObject mediationItem = new JSONObject();
                JSONObject mediationObject = mediationArray.getJSONObject(i);

                // Resetting per entry keeps one entry's mappings out of the next entry.
                useValueMappings = false;
                valueMappings.clear();

                // deviceType is nested as device type, then orientation, then key to value.
                // Example: {"phone":{"portrait":{"size":"320x50"}}} with SDK deviceType "phone"
                // and orientation "portrait" makes "[size]" resolve to "320x50" in this entry.
                if (mediationObject.has("deviceType")) {
                    JSONObject deviceTypeMapping = mediationObject.getJSONObject("deviceType");
                    mediationItem.put("deviceType", deviceTypeMapping);


                    String deviceValue = sdkValues.get("deviceType");
                    if (deviceTypeMapping.has(deviceValue)) {

                        JSONObject tempDeviceMapping = deviceTypeMapping.getJSONObject(deviceValue);
                        String orientationValue = sdkValues.get("orientation");
                        if (tempDeviceMapping.has(orientationValue)) {

                            tempDeviceMapping = tempDeviceMapping.getJSONObject(orientationValue);
                            Iterator<?> keys = tempDeviceMapping.keys();
                            useValueMappings = true;
                            while (keys.hasNext()) {
                                String tkey = (String) keys.next();
                                String tValue = tempDeviceMapping.getString(tkey);
                                valueMappings.put(tkey, tValue);
                            }
                        }
                    }
                }

                // valueMapping adds mappings only for keys that the deviceType table has not
                // already set.
                if (mediationObject.has("valueMapping")) {
                    new StringBuilder(" ===========This key ").append(key).append(" needs valueMapping================ ").append(jsonObjectKey);
                    useValueMappings = true;
                    JSONObject valueMapping = mediationObject.getJSONObject("valueMapping");
                    mediationItem.put("valueMapping", valueMapping);
                    collectValueMappings(valueMapping);
                }

                String name = mediationObject.getString("name");
                String url = mediationObject.getString("url");
                name = resolvePlaceholders(name, false);
                // Only the url gets URL-encoded substitutions; name and header values are filled
                // as plain text.
                url = resolvePlaceholders(url, true);
                mediationItem.put("name", name);
                mediationItem.put("url", url);
                // Headers are read as text and parsed into an object, and each header value is
                // resolved in place.
                JSONObject headersObject = new JSONObject(mediationObject.getString("headers"));
                Iterator<?> headersKeys = headersObject.keys();
                while (headersKeys.hasNext()) {
                    String headerKey = (String) headersKeys.next();
                    String headerValue = headersObject.getString(headerKey);
                    headerValue = resolvePlaceholders(headerValue, false);
                    headersObject.put(headerKey, headerValue);
                }
                mediationItem.put("headers", headersObject);
                newMediationArray.put(mediationItem);
            }
            adMediationObject.put(jsonObjectKey, newMediationArray);
        }

        // Cleared so that later resolution in resolveSettings and resolveWithOverrides does not
        // use this entry's mappings.
        useValueMappings = false;
        valueMappings.clear();

        // The rebuilt object is stored in the same type as the current adMediation value, object
        // or string text.
        storeTypedValue("adMediation", adMediationObject.toString());

        new StringBuilder("======== mediation object==================== ")
                .append(getRawValue("adMediation"));
    }
}
