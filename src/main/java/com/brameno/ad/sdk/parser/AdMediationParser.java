/*
 * Reads ad-mediation settings stored as JSON strings in the map taken from AdSettings.getExtras(),
 * and writes what it parses into static AdSettings fields: the chosen adType, animationDisplay,
 * campaigns, zonesByEvent, fullscreen and vastTrackingHeaders. parseAdMediation drives the main
 * path. It resolves adType through parseAdMediationTypes when it is still blank, then reads that
 * type's animation, merges its defaults into settingsMap through applyDefaultSettings, and builds
 * the campaign list. parseTrackingEvents and parseVastTrackingHeaders are separate entry points
 * that each read their own settings key. getSetting is the shared reader, and parseHeaders turns a
 * JSON object into a string map.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.config.AdZone;
import com.brameno.ad.sdk.config.ConfigGroup;
import com.brameno.ad.sdk.config.ConfigRecord;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdMediationParser {

	/**
	 * Taken from AdSettings.getExtras() at construction. applyDefaultSettings writes defaults into
	 * it, so later getSetting calls see them.
	 */
	private HashMap<String, Object> settingsMap;
	/**
	 * Filled only by storeRawSetting, with non-blank values keyed by setting name.
	 */
	HashMap<String, String> rawSettings = new HashMap<String, String>();

	public AdMediationParser() {
		settingsMap = AdSettings.getExtras();
	}

	/**
	 * Returns toString() of the stored value, or "" when the key is absent or maps to null, so
	 * callers test the result with isBlank rather than checking for null.
	 */
	final String getSetting(String key) {
		final Object settingValue = settingsMap.get(key);
		final String result;
		if (settingValue != null) {
			result = settingValue.toString();
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Expects "adMediationTypes" to be a JSON object whose keys are ad types and whose values hold
	 * a "placement" array. Example: {"video":{"placement":["preroll"]}} with a "placement" setting
	 * of " PREROLL " sets AdSettings.adType to "video". Each match overwrites the previous one, so
	 * the last matching key in iteration order wins. When nothing matches, adType is left
	 * untouched.
	 */
	final void parseAdMediationTypes() throws JSONException {
		String adMediationTypes = getSetting("adMediationTypes");
		if (!DeviceUtils.isBlank(adMediationTypes)) {
			JSONObject adMediationTypesJSON = new JSONObject(adMediationTypes);

			String adType = "";
			JSONArray placements = null;

			Iterator<String> keys = adMediationTypesJSON.keys();
			while (keys.hasNext()) {
				adType = keys.next();
				JSONObject adTypeInfo = adMediationTypesJSON.getJSONObject(adType);
				// getJSONArray throws when "placement" is missing, which ends the loop and
				// propagates out of this method, so every type needs the key.
				placements = adTypeInfo.getJSONArray("placement");

				if ((!DeviceUtils.isBlank(adType)) && (placements != null) && (placements.length() > 0)){
					applyPlacementMatch(adType, placements);
				}
			}
		}
		new StringBuilder("Ad Type : ").append(AdSettings.adType);
	}

	/**
	 * Sets AdSettings.adType to adType when the trimmed "placement" setting equals any listed
	 * entry, ignoring case. The entries themselves are not trimmed. With no "placement" setting,
	 * AdSettings.adType is left as it was.
	 */
	private void applyPlacementMatch(String adType, JSONArray placements)
			throws JSONException {
		
		String placementName ="";

		if (settingsMap.get("placement") != null) {
			placementName = settingsMap.get("placement").toString().trim();

			for (int placementCount = 0; placementCount < placements.length(); placementCount++) {

				if ((placements.getString(placementCount)).equalsIgnoreCase(placementName)) {
					AdSettings.adType = adType;
				}
			}
		}
	}

	/**
	 * Copies one setting into rawSettings when it is non-blank; a blank value leaves any earlier
	 * entry for that key in place.
	 */
	final void storeRawSetting(final String key) throws JSONException {
			String settingValue = getSetting(key);
			if (!DeviceUtils.isBlank(settingValue)) {
				rawSettings.put(key, settingValue);
			}
	}

	/**
	 * level names the settings key that holds a JSON array of tracking objects, and it is also
	 * stored in each AdZone. Each object needs "name" and "url". When url is non-blank it also
	 * needs "type", "timeIntervalSec" and an "event" array, while "headers" is optional. A missing
	 * key throws, is caught below and stops the remaining entries, but zones already registered
	 * stay registered.
	 */
	final void parseTrackingEvents(String level) {

		String trackingEvents = this.getSetting(level);
		
		if (!(DeviceUtils.isBlank(trackingEvents))) {
			try {
				final JSONArray trackingArray;
				trackingArray = new JSONArray(trackingEvents);
				if (trackingArray.length() > 0) {
					AdZone adzone;					
					for (int count = 0; count < trackingArray.length(); ++count) {
						JSONObject trackingObject = trackingArray.getJSONObject(count);
						// One AdZone per tracking object is shared by all of its events. With
						// "event":["start","complete"] the same object is appended under both
						// keys, and its event field ends as "complete".
						adzone = new AdZone();
						String name = trackingObject.getString("name");
						adzone.name = name;
						String url = trackingObject.getString("url");

						
						// An entry with a blank url yields no zone and registers nothing.
						if ((!DeviceUtils.isBlank(url))){
							String type = trackingObject.getString("type");

							adzone.url = url;
							adzone.type = type;
							adzone.level = level;
							adzone.timeInterval = trackingObject.getString("timeIntervalSec");

							if (trackingObject.has("headers")) {
								adzone.headers = parseHeaders(trackingObject.getJSONObject("headers"));
							}
							
							new StringBuilder("Tracking timeInterval  : ").append(adzone.timeInterval);
							new StringBuilder("Tracking headers  : ").append(adzone.headers);
							new StringBuilder("Tracking type  : ").append(adzone.type);
							new StringBuilder("Tracking level  : ").append(adzone.level);

							JSONArray eventArray = trackingObject.getJSONArray("event");
							String event = "";
							
							for(int i = 0; i < eventArray.length(); i++) {
								event = eventArray.getString(i);
								adzone.event = event;

								HashMap<String, ArrayList<AdZone>> zonesByEvent = AdSettings.getZonesByEvent();
								ArrayList<AdZone> zones = new ArrayList<AdZone>();

								// Appends to the existing list for the event, so calling this
								// twice for the same level registers each zone twice.
								if (zonesByEvent.containsKey(event)) {
									zones = zonesByEvent.get(event);
								}

								zones.add(adzone);

								if (AdSettings.zonesByEvent == null) {
									AdSettings.zonesByEvent = new HashMap <String, ArrayList<AdZone>>();
								}

								AdSettings.zonesByEvent.put(event, zones);
							}
						}
					}					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies every key of the object into a new map with its getString value; a JSONException from
	 * getString propagates to the caller.
	 */
	private static HashMap<String, String> parseHeaders(JSONObject rawHeaders) throws JSONException {
		final HashMap<String, String> headers = new HashMap<String, String>();
		final Iterator<?> nameIterator = rawHeaders.keys();
		while (nameIterator.hasNext()) {
			String name = (String)nameIterator.next();
			String value = rawHeaders.getString(name);
			headers.put(name, value);
		}
		return headers;
	}
	/**
	 * Order matters. adType is resolved first, and only if blank, because the animation lookup, the
	 * defaults and the campaign list all key on it.
	 */
	final void parseAdMediation() throws JSONException {
		
		ConfigRecord campaign;
		JSONObject adMediationJson = null;

		ArrayList<ConfigRecord> campaigns =  new ArrayList<ConfigRecord> ();

		if (DeviceUtils.isBlank(AdSettings.adType)) {
			parseAdMediationTypes();	
		}
		
		String adType = AdSettings.adType;
		String animation = "";
		try {
			String adMediationTypes = getSetting("adMediationTypes");
			if (!DeviceUtils.isBlank(adMediationTypes)) {
				JSONObject adMediationTypesJSON = new JSONObject(adMediationTypes);
				if (adMediationTypesJSON.has(adType)) {
					JSONObject adTypeInfo = adMediationTypesJSON.getJSONObject(adType);
					// If the type has no "animationDisplay", the exception skips the next
					// assignment and AdSettings.animationDisplay keeps its old value. If the
					// type is absent, it becomes "".
					animation = adTypeInfo.getString("animationDisplay");
				}
			}
			AdSettings.animationDisplay = animation;
		} catch (JSONException exception) {
			exception.printStackTrace();
		}

		applyDefaultSettings();

		String adMediation = getSetting("adMediation");
		if (!DeviceUtils.isBlank(adMediation)) {
			adMediationJson = new JSONObject(adMediation);

			if (!DeviceUtils.isBlank(adType)) {
				// getJSONArray throws when the adMediation object has no array for adType. The
				// exception leaves this method with AdSettings.campaigns unchanged.
				final JSONArray mediationEntries = adMediationJson.getJSONArray(adType);
				String keyName = "";
				String valueName = "";

				for (int count = 0; count < mediationEntries.length(); ++count) {
					campaign = new ConfigRecord();
					JSONObject mediationEntry = mediationEntries.getJSONObject(count);
					// Each entry needs "name", "url" and "headers"; the name becomes the campaign
					// key and the url its value.
					keyName = mediationEntry.getString("name");
					valueName = mediationEntry.getString("url");
					JSONObject headers = mediationEntry.getJSONObject("headers");
					if(headers != null){
						campaign.params = parseHeaders(headers);
					}
					campaign.value = valueName;
					new StringBuilder("AdMediation url  macro replaced: ").append(campaign.value);
					new StringBuilder("AdMediation headers  : ").append(campaign.params);
					campaign.key = keyName;
					campaigns.add(campaign);
				}

				// campaigns is a new list, so entries from an earlier call are replaced rather
				// than extended.
				AdSettings.campaigns = campaigns;
			}
			new StringBuilder("AdMediationUrls : ").append(AdSettings.getCampaigns().toString());

		}
	}

	/**
	 * Copies each non-blank default of the current ad type into settingsMap, overwriting existing
	 * settings, except keys present in AdSettings.getAppValues().
	 */
	void applyDefaultSettings(){
		try {
			String adType = AdSettings.adType;
			String defaultValue;
			JSONObject adTypeDefaultsJSON;
			String adMediationTypes = getSetting("adMediationTypes");
			if (!DeviceUtils.isBlank(adMediationTypes)) {
				JSONObject adMediationTypesJSON = new JSONObject(adMediationTypes);
				if (adMediationTypesJSON.has(adType)) {
					adTypeDefaultsJSON = adMediationTypesJSON.getJSONObject(adType).getJSONObject("defaults");

					String item = "";
					Iterator<String> keys = adTypeDefaultsJSON.keys();
					while (keys.hasNext()) {
						item = keys.next();
						defaultValue = adTypeDefaultsJSON.getString(item);

						if ((!DeviceUtils.isBlank(defaultValue)) && (!AdSettings.getAppValues().containsKey(item))){
							settingsMap.put(item, defaultValue);
						}
					}
				}
			}
			// This is read after the defaults are merged, so a "fullscreen" default can set it.
			// Any value other than "true", in any letter case, parses as false.
			if(settingsMap.containsKey("fullscreen")){
				AdSettings.fullscreen = Boolean.parseBoolean(settingsMap.get("fullscreen").toString());
				new StringBuilder("fullscreen : ").append(AdSettings.fullscreen);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Expects "vastTrackingHeaders" as a JSON object that maps each section name to an array of
	 * {"host", "headers"} entries, where "headers" is read as a string and parsed as JSON again.
	 * The result maps section to host to a ConfigGroup whose name is the host and whose params are
	 * the headers. A repeated host within a section keeps its last entry.
	 */
	final void parseVastTrackingHeaders() throws JSONException {
		HashMap<String, HashMap<String, ConfigGroup>> vastTrackingHeaders = new HashMap<String, HashMap<String, ConfigGroup>>();
		JSONObject parentVastJson = new JSONObject();
		String vastTrackingURLs = getSetting("vastTrackingHeaders");
		if (!DeviceUtils.isBlank(vastTrackingURLs)) {
			JSONObject vastTrackingJson;
			vastTrackingJson = new JSONObject(vastTrackingURLs);
			JSONArray jsonArray;
			Iterator<String> keys = vastTrackingJson.keys();
			while (keys.hasNext()) {
				JSONArray headerJsonArray = new JSONArray();
				HashMap<String, ConfigGroup> headerMap = new HashMap<String, ConfigGroup>();
				String parentNode = keys.next();
				jsonArray = vastTrackingJson.getJSONArray(parentNode);
				for (int i = 0; i < jsonArray.length(); i++) {
					ConfigGroup configGroup = new ConfigGroup();
					JSONObject jsonObject = new JSONObject();
					JSONObject hostEntry = jsonArray.getJSONObject(i);
					String hostname = hostEntry.getString("host");
					configGroup.name = hostname;
					JSONObject headers = new JSONObject(hostEntry.getString("headers"));
					configGroup.params = parseHeaders(headers);
					headerMap.put(hostname, configGroup);
					jsonObject.put("host", hostname);
					jsonObject.put("headers", configGroup.params);
					headerJsonArray.put(jsonObject);
				}
				vastTrackingHeaders.put(parentNode, headerMap);
				parentVastJson.put(parentNode, headerJsonArray);
			}

			// AdSettings.vastTrackingHeaders is replaced only when the setting is non-blank.
			AdSettings.vastTrackingHeaders = vastTrackingHeaders;
		}
		new StringBuilder("vastTrackingHeaders Macro Replaced : ").append(AdSettings.vastTrackingHeaders);
	}
}
