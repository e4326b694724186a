/*
 * Turns ad command URLs from a webview into event types and query values, and builds query strings
 * back from key/value maps. getEventType uses the URL host as the command name and matches it
 * against ClickEventType. getVpaidEventParams turns a URL's query into a map, and
 * getConvertedVpaidEventQueryString turns a map back into a query string. All methods are static
 * and keep no state; an empty or null URL yields null, an empty string or an empty map instead of
 * an exception.
 */
package com.brameno.ad.sdk.view;

import android.net.Uri;

import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

final public class ClickHandler {
	
	/**
	 * Types of commands that can be received from ad in webview
	 */
	public enum ClickEventType {
		onAdLoaded,
		onAdLog,
		onAdPaused,
		onAdPlaying,
		onAdError,
		onAdMediaFile,
		onAdUserAcceptInvitation,
		onAdUserClose,
		onAdSkippableStateChange,
		onAdExpandedChange,
		onAdSizeChange,
		onAdDurationChange,
		onAdRemainingTimeChange,
		onAdClickThru,
		onAdVideoStart,
		onAdVideoFirstQuartile,
		onAdVideoMidpoint,
		onAdVideoThirdQuartile,
		onAdVideoComplete,
		onAdStarted,
		onAdStopped,
		onAdSkipped,
		onAdImpression,
		onAdExtVibrate,
		clickSkip,
		createTimer,
		onAdExtCountDownTimerVisible,
		onAdExtMapURLRequest,
		onAdExtUnMapURLRequest,
		onDeviceBackButtonPressed,
		onAdExtTapToSMS,
		onAdExtFireTrackingUrl,
		open,
		close,
		useCustomClose,
		expand, 
		AdExpanded,
		AdUnExpanded,
		AdClosed,
		resize,
		playVideo,
		setOrientationProperties,
		available
	}

	/**
	 * Matches the exact, case-sensitive constant name, so "onAdLoaded" gives onAdLoaded and
	 * "onadloaded" gives null. The two empty catches make an unknown or null name return null
	 * rather than throw.
	 */
	private static ClickEventType getCmdEvent(final String cmd) {
		RLog.d("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ " + cmd); 
		try {
			return Enum.valueOf(ClickEventType.class, cmd);
		} catch (IllegalArgumentException e) {
		} catch (NullPointerException e) {
		}
		
		return null;
	}
	public static ClickEventType getEventType(String clickUrl) {
		if (!Util.isNull(clickUrl)) {
			Uri baseUri = Uri.parse(clickUrl);
			if (baseUri != null) {
				String scheme = baseUri.getScheme();
				String host = baseUri.getHost();
				
				if (scheme != null && host != null) {
					return getCmdEvent(host);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns "" only for an empty URL; for a URL that lacks the key, getQueryParameter returns
	 * null, so callers may get either.
	 */
	public static String getQueryParameters(String clickUrl, String key) {
		String value = "";
		
		if (!Util.isNull(clickUrl)) {
			Uri uri = Uri.parse(clickUrl);
			if (uri != null) {	
				value = uri.getQueryParameter(key);
			}
		}
		return value;
	}
	
	/**
	 * Builds a query string of the form "?key=value&key=value" from the given parameters.
	 * @param hmEventUrlParams parameters to put in the query string
	 * @return the query string, empty if there are no parameters
	 */
	
	public static String getConvertedVpaidEventQueryString(HashMap<String, String> hmEventUrlParams) {
		
		StringBuilder vpaidEventsQueryString = new StringBuilder();
		// counter counts the pairs written so far. "?" goes before the first pair and "&" after
		// every pair but the last, so {a=1, b=2} gives "?a=1&b=2" in HashMap order and an empty
		// map gives "". Keys and values are not URL-encoded, and a null value is written as
		// "null".
		int counter = 0;
		
		Set<String> keyValuePairsSet = hmEventUrlParams.keySet();
		
		for (String key : keyValuePairsSet) {
			
			if (counter == 0) {
				vpaidEventsQueryString.append("?");
			}
			counter++;
			
			String value = hmEventUrlParams.get(key);
			vpaidEventsQueryString.append(key);
			vpaidEventsQueryString.append("=");
			vpaidEventsQueryString.append(value);
			
			if (counter != hmEventUrlParams.size()) {
				vpaidEventsQueryString.append("&");
			}
		}
		return vpaidEventsQueryString.toString();
	}
	
	/**
	 * Yields "" rather than null when the URL is empty or has no scheme; getHost below follows the
	 * same rule for the host.
	 */
	public static String getUriScheme(String clickUrl) {
		String scheme = "";
		if (!Util.isNull(clickUrl)) {
			Uri uri = Uri.parse(clickUrl);
			if (uri != null) {
				if(uri.getScheme() != null) {
					scheme = uri.getScheme();
				}
			}
		}
		return scheme;
	}
	
	public static String getHost(String clickUrl) {
		
		String host = "";
		
		if (!Util.isNull(clickUrl)) {
			Uri uri = Uri.parse(clickUrl);
			if (uri != null) {
				if(uri.getHost() != null) {
					host = uri.getHost();
				}
				
			}
		}
		
		return host;
		
	}
	
	/**
	 * Values come back decoded. For a repeated key, getQueryParameter keeps only the first value,
	 * so "?a=1&a=2" maps a to "1".
	 */
	public static HashMap<String, String>  getVpaidEventParams(String clickUrl) {
		
		HashMap<String, String> hmVpaidEventsParams = new HashMap<String, String>();

		if (!Util.isNull(clickUrl)) {
			Uri uri = Uri.parse(clickUrl);
			if (uri != null) {
				Set<String> queryParamSet = uri.getQueryParameterNames();
				if (queryParamSet != null) {
					Iterator<String> queryParamSetIterator = queryParamSet.iterator();

					while (queryParamSetIterator.hasNext()) {
						String vpaidParam = queryParamSetIterator.next();
						String vpaidParamValue = uri.getQueryParameter(vpaidParam);
						hmVpaidEventsParams.put(vpaidParam, vpaidParamValue);
					}
				}
			}
		}
		return hmVpaidEventsParams;
	}
	
}
