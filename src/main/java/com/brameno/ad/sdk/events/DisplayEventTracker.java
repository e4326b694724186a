/*
 * Turns a JSON array of tracker entries into trackers keyed by bridge authority, keeping only
 * entries whose trimmed bridgeScheme is mraid or vpaid; each kept tracker starts disabled with its
 * list of URLs.
 */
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
	 * Builds fresh trackers rather than filling this instance; a later entry with the same trimmed
	 * authority replaces the earlier one in the map.
	 */
	public final HashMap<String,DisplayEventTracker> parseTrackingEvents(JSONArray entries) {
		HashMap<String,DisplayEventTracker> trackingEvents = new HashMap<String,DisplayEventTracker>();

		try {
			for (int i = 0; i < entries.length(); i++) {

				JSONObject object = entries.getJSONObject(i);
				DisplayEventTracker tracker = new DisplayEventTracker();
				String always = object.getString("always");
				// Only the exact string "true" sets alwaysTrack; "TRUE" or "yes" leave it false.
				tracker.alwaysTrack = always.equals("true");
				tracker.bridgeScheme = object.getString("bridgeScheme").trim();
				// only mraid and vpaid bridges are tracked, keyed by authority
				if (tracker.bridgeScheme.equals("mraid") || tracker.bridgeScheme.equals("vpaid") ) {
					tracker.bridgeAuthority = object.getString("bridgeAuthority");
					tracker.enabled = false;
					tracker.urls=new ArrayList<String>();
					JSONArray urlsArray = object.getJSONArray("url");
					for (int k = 0; k < urlsArray.length(); k++) {
						tracker.urls.add(urlsArray.getString(k));
					}
					trackingEvents.put(tracker.bridgeAuthority.trim(), tracker);
				}
			} // for
		} catch (JSONException e) {
		}
		// A JSONException from any entry ends the loop, so entries read before it are still
		// returned.
		return trackingEvents;
	}
}
