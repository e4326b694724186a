/*
 * Sends ad requests and tracking pings over HttpURLConnection. openConnection creates a
 * connection, and applyHeaders sets either the mediation config's headers or a default User-Agent
 * header. parseResponse creates a fresh AdResponseParser bound to this requester, and fetchAd
 * later feeds responses to that same parser on the calling thread. sendTrackingUrl instead runs on
 * BackgroundExecutor and resolves macros in the URL and header values through ConfigResolver.
 * requestParams is shared with AdvertisingIdTask, which fills in the ad ID and opt-out entries.
 */
package com.brameno.ad.sdk.remote;

import android.content.Context;

import com.brameno.ad.sdk.config.ConfigRecord;
import com.brameno.ad.sdk.parser.AdResponseParser;
import com.brameno.ad.sdk.parser.ConfigResolver;
import com.brameno.ad.sdk.util.AdError;
import com.brameno.ad.sdk.util.AdLog;
import com.brameno.ad.sdk.util.BackgroundExecutor;
import com.brameno.ad.sdk.util.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;

public final class AdRequester {

	private AdResponseParser responseParser;
	/**
	 * fetchAd clears this flag; while it is false, applyHeaders empties the mediation headers
	 * before using them.
	 */
	public boolean headersPersistent = true;
	public ConfigRecord mediationConfig = null;
	public Context context;
	String advertisingId = "";
	/**
	 * Stays false until AdvertisingIdTask reads the limit-ad-tracking flag.
	 */
	public Boolean trackOptOut = false;
	public LocationTracker locationProvider;

	public AdCallback listener;
	private final String acceptEncoding = "gzip";

	/**
	 * Not created here, so it must be assigned before putOptOutParam or AdvertisingIdTask runs.
	 */
	public HashMap<String, String> requestParams;

	public AdRequester(){}
	public AdRequester(Context ctx){
		this.context= ctx;
	}
	
	/**
	 * Reports through the listener field, which must be set first.
	 */
	public final void notifyError(AdError error) {
		listener.onAdError(error);
	}

	public final void sendTrackingUrl(final String url,
			final HashMap<String, String> headers, final AdCallback callback, final HashMap<String, String> macroMap) {
		if (url != null) {
			BackgroundExecutor.instance.submit(new Runnable() {
				@Override
				public void run() {

					ConfigResolver configParser = new ConfigResolver();
					// The URL is resolved before the connection opens, so its macros must resolve
					// to a well-formed URL or the URL constructor throws.
					String trackingUrl = configParser.resolveWithOverrides(url, true, macroMap);
					
					HttpURLConnection connection = null;
					try {
						URL urlObj = new URL(trackingUrl);
						connection = (HttpURLConnection) urlObj.openConnection();

						HashMap<String, String> tempHeaders = headers;
						// A null or empty map falls back to a fresh default map holding only
						// User-Agent.
						if (headers == null || headers.isEmpty()) {
							tempHeaders = defaultHeaders();
						}

						Iterator<?> nameIterator = tempHeaders.keySet().iterator();

						String name = "";
						String value = "";

						while (nameIterator.hasNext()) {
							name = (String)nameIterator.next();
							value = tempHeaders.get(name);
							value = configParser.resolveWithOverrides(value, false, macroMap);
							// Resolved values are written back into the map, so a non-empty
							// headers map passed in ends up holding the resolved values in place
							// of the macros.
							tempHeaders.put(name, value);
							connection.setRequestProperty(name, value);
						}

						new StringBuilder().append(trackingUrl).append("\n").append(tempHeaders.toString());
						new StringBuilder("======Event tracking headers =================== ").append(tempHeaders);
						// connect and getResponseCode send the request; the response body is never
						// read.
						connection.connect();
						new StringBuilder("Tracking URL Response code").append(connection.getResponseCode())
								.append(" - ").append(trackingUrl);

					} catch (IOException exception) {
						AdLog.logError(exception, "Error executeTrackingUrl %s", trackingUrl);
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			});
		}
	}

	/**
	 * Each request starts a new parser; fetchAd hands a wrapper's next response to that same parser.
	 */
	final void parseResponse(final InputStream stream) throws IOException {
		this.responseParser = new AdResponseParser(this);
		this.responseParser.parseResponse(stream);
	}


	/**
	 * When the URL cannot be opened, this reports AD_SERVER_ERROR to the given listener, not the
	 * field, and returns null, so callers check for null. A returned connection is not yet
	 * connected.
	 */
	protected final URLConnection openConnection(String url, AdCallback listener) {
		HttpURLConnection connection = null;

		try {
			URL nativeURL = new URL(url);
			connection = (HttpURLConnection) nativeURL.openConnection();
			applyHeaders(connection, url);
		} catch (IOException e) {
			AdLog.logError(e, "Error loading %s", url);
			AdLog.logError(e, "AdServer error");
			listener.onAdError(AdError.AD_SERVER_ERROR);
		}

		return connection;
	}

	/**
	 * Sets no headers at all when mediationConfig is null.
	 */
	private void applyHeaders(URLConnection connection, String url )throws IOException {
		String name = "";
		String value = "";

		if (mediationConfig != null) {
			HashMap <String, String> headers = mediationConfig.params;

			// headers is the config's own params map, so clear() empties it for good. Every later
			// request then sends only the defaults, even after headersPersistent is true again.
			if(!headersPersistent && headers != null){
				headers.clear();
			}

			new StringBuilder("======admediation headers=================== ").append(headers);
			if (headers != null && !headers.isEmpty()) {
				new StringBuilder().append(url).append("\n").append(headers.toString());
				Iterator<?> nameIterator = headers.keySet().iterator();
				while (nameIterator.hasNext()) {
					name = (String)nameIterator.next();
					value = headers.get(name);
					connection.setRequestProperty(name, value);
				}
			} else {
				HashMap <String, String> defaultHeaders =  defaultHeaders();
				new StringBuilder().append(url).append("\n").append(defaultHeaders.toString());
				Iterator<?> headerIterator = defaultHeaders.keySet().iterator();

				while (headerIterator.hasNext()) {
					name = (String)headerIterator.next();
					value = defaultHeaders.get(name);
					connection.setRequestProperty(name, value);
				}
			}
		}
	}

	public final void putOptOutParam() {
		requestParams.put("trackOptOut", String.valueOf(trackOptOut));
	}

	/**
	 * Returns a new map on each call, so callers may modify it.
	 */
	static HashMap<String, String> defaultHeaders() {
		final HashMap<String, String> defaultHeaders = new HashMap<String, String>();
		defaultHeaders.put("User-Agent", DeviceUtils.userAgent);
		return defaultHeaders;
	}

	/**
	 * Does network I/O on the calling thread. A null url is reported as AD_SERVER_ERROR.
	 */
	public final void fetchAd(final String url, final AdCallback listener) {
		headersPersistent = false;

		if (url != null) {
			HttpURLConnection conn = null;
			try {
				URLConnection connection = openConnection(url, listener);
				conn = (HttpURLConnection)connection;
				// openConnection has already reported the failure
				if (conn == null) {
					return;
				}
				conn.connect();

				InputStream response = new BufferedInputStream(conn.getInputStream());
				new StringBuilder("Response Code: ").append(conn.getResponseCode());
				responseParser.parseResponse(response);
			} catch (IOException exception) {
				AdLog.logError(exception, "Error loading %s", url);
				AdLog.logError(exception, "AdServer error");
				listener.onAdError(AdError.AD_SERVER_ERROR);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		} else {
			listener.onAdError(AdError.AD_SERVER_ERROR);
		}

	}
}
