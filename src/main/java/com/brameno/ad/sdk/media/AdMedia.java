/*
 * Ad media item that keeps, per event name, a table of URL lists and flattens one event's lists
 * into a single list on request. It also carries four fired flags, which the constructor clears.
 */
package com.brameno.ad.sdk.media;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ad media is the element which contains an ad that can be played through a
 * media player
 * 
 * 
 */
public final class AdMedia extends MediaItem {

	/**
	 * The outer key is an event name; the inner map holds URL lists under further keys, and
	 * getTrackingUrls merges all of them for one event.
	 */
	public HashMap<String, HashMap<String, List<String>>> alltrackingUrlTable = new HashMap<String, HashMap<String, List<String>>>();
	public HashMap<String, HashMap<String, List<String>>> allVideoClicksTable = new HashMap<String, HashMap<String, List<String>>>();

	public HashMap<String, HashMap<String, String>> adDetails;

	public static String RHYTHM_COMPLETION = "rhythmCompletion";
	public static String VIDEO_CLICK_THROUGH = "clickThrough";
	public static String VIDEO_CUSTOM_CLICK = "cusomtClicks";

	private boolean custom_overlay = false;
	private boolean vcr_opt = true;
	private int landingPageBackgroundColor = Color.WHITE;

	/**
	 * Four flags, all set to false by resetFiredTrackingUrlsArray when the media is built.
	 */
	public boolean[] firedTrackingUrlsArray = new boolean[4];
	
	public AdMedia(String adSystem, String adTitle, int duration) {
		super(adSystem, adTitle, duration);

		resetFiredTrackingUrlsArray();
	}
	
	private void resetFiredTrackingUrlsArray() {
		for ( int i = 0; i < firedTrackingUrlsArray.length; i++) {
			firedTrackingUrlsArray[i] = false;
		}
	}

	/**
	 * Returns a new list, empty when the event has no table. Null or empty inner lists are
	 * skipped, so {a:[u1], b:[]} yields [u1]. Order across inner keys follows HashMap iteration
	 * and is not fixed.
	 */
	public final Iterable<String> getTrackingUrls(String eventName) {

		List<String> urlArrayList = new ArrayList<String>();

		HashMap<String, List<String>> trackingTable = alltrackingUrlTable
				.get(eventName);

		if (trackingTable != null) {

			Iterator<Map.Entry<String, List<String>>> iterator = trackingTable
					.entrySet().iterator();

			while (iterator.hasNext()) {

				Map.Entry<String, List<String>> pairs = iterator.next();

				if (pairs != null) {

					List<String> listArray = pairs.getValue();

					if (listArray != null && listArray.size() != 0)

						urlArrayList.addAll(listArray);
				}
			}
		}

		return urlArrayList;

	}

	
	private boolean isStartAndAdAckFired = false;

}
