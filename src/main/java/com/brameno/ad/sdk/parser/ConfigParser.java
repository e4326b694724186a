/*
 * Loads the SDK config in two stages. The first JSON with configFormatVersion "1.0" is the master
 * config: its top-level keys go into AdSettings, the resolver's settings are loaded, and the app
 * config is then fetched from the resolved URL or taken from AdSettings.appConfigJson. The next
 * call to parseConfig handles that app config and ends with onConfigLoaded even when the app
 * config is invalid, while an invalid master config or any JSON error reports NETWORK_ERROR to the
 * fetcher's callback.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.remote.AdFetcher;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdError;
import com.brameno.ad.sdk.util.DeviceUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigParser {

    private ConfigResolver configStore;
    private AdFetcher responseListener;
    private boolean masterConfigDone = false;

    public ConfigParser(AdFetcher listener) {
        responseListener = listener;
    }

    /**
     * A new ConfigResolver is made on each call, so the app-config call loads config from a fresh
     * resolver, not the one that loaded settings.
     */
    public final void parseConfig(String configJson) {
        try {
            configStore = new ConfigResolver();

            JSONObject json = new JSONObject();
            // Blank input becomes an empty object, which has no version and so counts as invalid.
            if (!DeviceUtils.isBlank(configJson)) {
                json = new JSONObject(configJson);
            }

            String configFormatVersion = "";
            if(json.has("configFormatVersion")){
                configFormatVersion = json.getString("configFormatVersion");
            }
            boolean isValidConfig = !DeviceUtils.isBlank(configFormatVersion) && configFormatVersion.equalsIgnoreCase("1.0");
            if (isValidConfig) {
                applyConfig(configJson);
                // the first valid config is the master config, a later one the app config
                if (masterConfigDone) {
                    onAppConfigLoaded();
                } else {
                    masterConfigDone = true;

                    configStore.loadSettings();

                    String appConfigUrl = configStore.getValue("appConfigUrl");
                    if (!DeviceUtils.isBlank(appConfigUrl)) {
                        // Placeholders are replaced before the URL becomes the resolved app config URL
                        // used for the fetch below.
                        appConfigUrl = configStore.replacePlaceholders(appConfigUrl);
                        AdSettings.resolvedAppConfigUrl = appConfigUrl;
                    }
                    if(DeviceUtils.isBlank(AdSettings.appConfigJson)){
                        responseListener.isAppConfig = true;
                        responseListener.fetchUrl(responseListener.callback, AdSettings.resolvedAppConfigUrl);
                    }else{
                        // Parses a preset app config at once; masterConfigDone is already true, so
                        // that call ends in onAppConfigLoaded.
                        parseConfig(AdSettings.appConfigJson);
                    }
                }
            } else {
                if (masterConfigDone) {
                    onAppConfigLoaded();
                } else {
                    reportNetworkError();
                }
            }
        } catch (JSONException e){
            reportNetworkError();
        }
    }

    /**
     * Copies each top-level key and value of the JSON text into AdSettings extras, in the order
     * the keys iterate; blank text adds nothing.
     */
    private static void applyConfig(String config) throws JSONException {
        if (!DeviceUtils.isBlank(config)) {
            JSONObject jsonObject = new JSONObject(config);
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (jsonObject.has(key)) {
                    AdSettings.putExtra(key, jsonObject.get(key));
                }
            }
        }
    }

    private void onAppConfigLoaded() {
        try {
            configStore.loadConfig();
            responseListener.callback.onConfigLoaded();
        }catch (JSONException e){
            reportNetworkError();
        }catch (Exception e){
            reportNetworkError();
        }
    }

    private void reportNetworkError(){
        responseListener.callback.onConfigFailed(AdError.NETWORK_ERROR);
    }

}
