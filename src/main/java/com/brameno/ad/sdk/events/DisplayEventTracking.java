package com.brameno.ad.sdk.events;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is the parser; each kept element becomes a new instance in the returned map.
 */
public final class DisplayEventTracking {

	/**
	 * These fields carry over between array elements: an element without "always" or
	 * "bridgeScheme" reuses the previous element's value.
	 */
	public boolean isFired, always;
	private String bridgeScheme;
	private String bridgeAuthority;
	public ArrayList<String> urls;

	/*
	 * 
	 * The JSONArray has this structure :
	 * displayEventTracking:[ { "always": "true", "bridgeScheme": "mraid","url":
	 * [ "http://adserver.example...", "http://adserver.example..." ] },
	 * { "always": "true", "bridgeScheme": "vpaid","url": [
	 * "http://adserver.example...", "http://adserver.example..." ] } ]
	 */

	public final HashMap<String, DisplayEventTracking> getDisplayTracking(
			JSONArray jsonArray, BrameNoAd adRef) {

		HashMap<String, DisplayEventTracking> displayEventsMap = new HashMap<String, DisplayEventTracking>();
		try {

			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject eachJsonObject = jsonArray.getJSONObject(i);

				if (eachJsonObject != null) {

					if (eachJsonObject.has("always")) {
						always = eachJsonObject.getString("always").equals(
								"true");
					}

					if (eachJsonObject.has("bridgeScheme")) {
						bridgeScheme = eachJsonObject.getString("bridgeScheme")
								.trim();
					}

					// Only "mraid" and "vpaid" entries are kept; any other scheme is skipped
					// without resetting urls or isFired.
					if ("mraid".equals(bridgeScheme)
							|| "vpaid".equals(bridgeScheme)) {

						if (eachJsonObject.has("bridgeAuthority")) {
							bridgeAuthority = eachJsonObject
									.getString("bridgeAuthority");
						}

						// Reset these values everytime.. For future subsequent
						// calls to this function.
						// But please note, its handling only one ad
						// tracking..which is mraid or vpaid

						isFired = false;
						urls = new ArrayList<String>();

						if (Util.jsonHasArray(eachJsonObject, "url")) {
							JSONArray jsonUrlArray = eachJsonObject
									.getJSONArray("url");
							// For every bridge scheme, you'll one array of
							// urls..
							for (int j = 0; j < jsonUrlArray.length(); j++) {
								urls.add(jsonUrlArray.getString(j));
							}
						}

						// Each key gets its own tracking with this element's urls; an element
						// without an authority so far is not kept.
						if (bridgeAuthority != null) {
							DisplayEventTracking tracking = new DisplayEventTracking();
							tracking.always = always;
							tracking.bridgeScheme = bridgeScheme;
							tracking.bridgeAuthority = bridgeAuthority;
							tracking.urls = urls;
							displayEventsMap.put(bridgeAuthority.trim(), tracking);
						}

					}
				}
			}

		} catch (JSONException e) {
			// A JSON error stops the loop, but entries already added are still returned.
			RLog.d("====== DisplayEventTracking parsing error ============ "
					+ e);

			if (adRef != null) {
				adRef.reportException(e);
			}
		}

		RLog.d("====== DisplayEventTracking data ============ "
				+ displayEventsMap);
		return displayEventsMap;
	}

}
