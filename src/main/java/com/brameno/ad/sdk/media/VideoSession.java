/*
 * Holds one video ad's tracking and click URL tables, built by the response parser, and lets a
 * player collect every URL recorded for an event name.
 */
package com.brameno.ad.sdk.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VideoSession extends MediaItem {

	/**
	 * Event name to wrapper-depth key ("0", "1", …) to URLs, as filled by AdResponseParser.
	 */
	public HashMap<String, HashMap<String, List<String>>> trackingUrls = new HashMap<String, HashMap<String, List<String>>>();
	public HashMap<String, HashMap<String, List<String>>> clickUrls = new HashMap<String, HashMap<String, List<String>>>();
	
	public HashMap<String, HashMap<String, String>> extraParams;
	public static String completionEventKey = "rhythmCompletion";
	public static String clickThroughKey="clickThrough";
	public static String customClickKey="cusomtClicks";

	private boolean started = false;

	private boolean muted = true;
	private int playbackPosition = -1;

	public boolean[] eventFired = new boolean[4];
	private boolean finished = false;

	public VideoSession(String mediaId, String mediaType, int durationMs) {
		super(mediaId, mediaType, durationMs);
		resetEventFlags();
	}

	private void resetEventFlags() {
		for (int i = 0; i < eventFired.length; i++) {
			eventFired[i] = false;
		}
	}

	/**
	 * The event must be a key in trackingUrls, or get returns null and the loop throws; URLs from
	 * all depth groups are merged in HashMap order, not depth order.
	 */
	public final Iterable<String> getUrlsForEvent(String event) {
		List<String> urls = new ArrayList<String>();
		
		HashMap<String,List<String>> urlsToAdd= trackingUrls.get(event);
		for ( Map.Entry<String,List<String>> entry : urlsToAdd.entrySet()){
			urls.addAll ( entry.getValue());
		}
		return urls;
	}
}
