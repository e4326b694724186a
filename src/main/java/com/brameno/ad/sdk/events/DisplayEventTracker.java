package com.brameno.ad.sdk.events;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DisplayEventTracker {

	public String bridgeScheme;
	public String bridgeAuthority;
	public boolean alwaysTrack;
	public boolean enabled;
	public ArrayList<String> urls;

	/**
	 * Builds a map from bridge authority to tracker. Only entries with the mraid or vpaid scheme
	 * are kept. A JSONException stops the loop and returns the entries collected so far.
	 */
	public final HashMap<String,DisplayEventTracker> parseTrackingEvents(JSONArray arry) {
		HashMap<String,DisplayEventTracker> trackingEvents = new HashMap<String,DisplayEventTracker>();

		try {
			for (int i = 0; i < arry.length(); i++) {

				JSONObject object = arry.getJSONObject(i);
				String always = object.getString("always");
				// Only the exact string "true" turns always-tracking on; any other value reads as
				// false.
				alwaysTrack = always.equals("true");
				bridgeScheme = object.getString("bridgeScheme").trim();
				// only mraid and vpaid bridges are tracked, keyed by authority
				if (bridgeScheme.equals("mraid") || bridgeScheme.equals("vpaid") ) {
					bridgeAuthority = object.getString("bridgeAuthority");
					enabled = false;
					this.urls=new ArrayList<String>();
					JSONArray urlsArray = object.getJSONArray("url");
					for (int k = 0; k < urlsArray.length(); k++) {
						urls.add(urlsArray.getString(k));
					}
					trackingEvents.put(bridgeAuthority.trim(), this);
				}
			} // for
		} catch (JSONException e) {
		}
		return trackingEvents;
	}
}
