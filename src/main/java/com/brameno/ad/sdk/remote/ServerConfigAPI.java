/*
 * Fetches a remote JSON config over HTTP on the JobRunner and hands the body to ConfigParser
 * through parseConfig. isAppLevel decides whether the text is stored as the master or the app
 * config string in the shared RhythmAdParameters. It also decides what happens on failure:
 * app-level requests fall back to the stored master config text. Master-level requests retry once
 * with the proxy bypassed and then report a NETWORK_ERROR to the listener. All outcomes reach the
 * caller only through the RhythmServerConfigInterface callbacks, never through a return value.
 */
package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.ProxySettings;
import com.brameno.ad.sdk.config.RhythmServerConfigInterface;
import com.brameno.ad.sdk.parser.ConfigParser;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.JobRunner;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is responsible for calling the BrameNo server API for the
 * configuration data and handle the response
 */
public final class ServerConfigAPI {
	/**
	 * Read inside the background job and in parseConfig, so its value at the time the job runs is
	 * what counts, not its value when the request was submitted.
	 */
	public boolean isAppLevel = false;
	private ConfigParser configParser;
	public RhythmServerConfigInterface rhythmServerConfigInterface;
	public RhythmAdParameters rhythmAdParameters = null;

	public ServerConfigAPI(RhythmServerConfigInterface rhythmServerConfigInterface,
			RhythmAdParameters rhythmAdParameters) {

		this.rhythmServerConfigInterface = rhythmServerConfigInterface;
		this.rhythmAdParameters = rhythmAdParameters;
		// The parser receives a back-reference to this instance along with the shared parameters
		// object.
		this.configParser = new ConfigParser(this, rhythmAdParameters);
	}

	/** Request config data from server */
	public final void requestServerConfig(
			final RhythmServerConfigInterface rhythmServerConfigInterface,
			final String url, final boolean bypassProxy) {

		// A missing URL or listener returns silently, so no callback of any kind is made.
		if (Util.isNull(url) || rhythmServerConfigInterface == null) {
			return;
		}
		// The request runs asynchronously, so this method returns before any network work starts
		// and every callback comes from the job's thread.
		JobRunner.instance.submit(new Runnable() {
			public final void run() {
				HttpURLConnection urlConnection = null;
				try {

					// The proxy is bypassed only when the flag is set and an ad object is
					// available, and the finally block restores it under the same condition.
					if (bypassProxy && (null != rhythmAdParameters)
							&& (null != rhythmAdParameters.mBrameNoAd)) {
						ProxySettings.bypassProxy(rhythmAdParameters.mBrameNoAd.getContext(),
								rhythmAdParameters.mBrameNoAd);
					}

					rhythmServerConfigInterface.configLogMessage(url);
					URL urlToRequest = new URL(url);
					urlConnection = (HttpURLConnection) urlToRequest
							.openConnection();
					
					if (urlConnection != null) {
						urlConnection.setRequestProperty("User-Agent",
								Util.userAgent);
						urlConnection.setRequestProperty("cache_control",
								"no-transform");
						urlConnection.connect();
						int responseCode = urlConnection.getResponseCode();
						RLog.d("==============responseCode "
								+ String.valueOf(responseCode));
						// check for HTTP_OK = 200 response code
						if (responseCode == HttpURLConnection.HTTP_OK) {
							if (! isAppLevel) {
								// Loading the master config clears the stored app config
								rhythmAdParameters.appConfigJsonString = "";
							}
							// The whole body is read into one string before parsing, and
							// parseConfig then stores it according to isAppLevel.
							InputStream in = new BufferedInputStream(
									urlConnection.getInputStream());
							parseConfig(Util.convertStreamToString(in));
						} else {
							// For example, a master-level 404 without bypass retries once with
							// bypass on; a second 404 then reports Reason=ResponseCode,
							// ResponseCode=404, URL and Function as key/value pairs.
							if (bypassProxy) {
								if (isAppLevel) {
									// The app config falls back to the stored master text, or ""
									// if none is stored, and that text is then saved as the app
									// config.
									parseConfig(RhythmAdParameters
											.getValidString(rhythmAdParameters.masterConfigJsonstring));
								} else {
									rhythmServerConfigInterface
											.configError(
													NoAdReason.NETWORK_ERROR,
													new String[] { "Reason",
															"ResponseCode",
															"ResponseCode",
															String.valueOf(responseCode),
															"URL", url,
															"Function",
															"requestServerConfig" });
								}
							} else {
								if (isAppLevel) {
									parseConfig(RhythmAdParameters
											.getValidString(rhythmAdParameters.masterConfigJsonstring));
								} else {
									RLog.d("-----------Failed to retrieve config, try bypass proxy now"
											+ ", isAppLevel: " + isAppLevel);
									// This submits a new job with bypassProxy true, so the retry
									// path cannot be reached again and at most one retry happens.
									requestServerConfig(
											rhythmServerConfigInterface, url,
											true);
								}
							}
						}
					}
				} catch (IOException e) {
					RLog.e("AdServer error ", e);
					RLog.d("AdServer error " + url + " , " + isAppLevel);
					// An I/O failure at app level falls back to the master config without trying
					// the proxy bypass.
					if (isAppLevel) {
						parseConfig(RhythmAdParameters
								.getValidString(rhythmAdParameters.masterConfigJsonstring));
					} else {
						rhythmServerConfigInterface.configError(
								NoAdReason.NETWORK_ERROR, new String[] {
										"Reason",
										"Exception",
										"Exception",
										e.getClass().getName(),
										"ExceptionMessage",
										e.getMessage(),
										"Function",
										"requestServerConfig" });
					}
				} catch (Exception e) {
					// Any other failure is logged, reported and sent to the listener as an error.
					RLog.e(e, "AdServer error");
					// Any non-I/O failure is reported as a NETWORK_ERROR whatever isAppLevel is,
					// so the app-level fallback does not apply here.
					if (rhythmAdParameters != null
							&& rhythmAdParameters.mBrameNoAd != null) {
						rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=requestServerConfig");
					}
					rhythmServerConfigInterface.configError(NoAdReason.NETWORK_ERROR, new String[] {
							"Reason", "Exception", "Exception", e.getClass().getName(),
							"Function", "requestServerConfig" });
				} finally {
					// Cleanup has its own try so that a failure while disconnecting or restoring
					// the proxy is logged and reported rather than escaping the job.
					try {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
						// The proxy is restored whether or not the block finished without an
						// exception.
						if (bypassProxy && (null != rhythmAdParameters)
								&& (null != rhythmAdParameters.mBrameNoAd)) {
							ProxySettings.restoreProxy(rhythmAdParameters.mBrameNoAd.getContext(),
									rhythmAdParameters.mBrameNoAd);
						}
					} catch (Exception e) {
						RLog.e(e, "AdServer error");
						if (rhythmAdParameters != null
								&& rhythmAdParameters.mBrameNoAd != null) {
							rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=requestServerConfig");
						}
					}
				}
			}
		});
	}

	/** Parse the config data */
	public final void parseConfig(String configJsonString) {
		// The string is stored first and then re-read through getValidString, so a null body is
		// parsed as "".
		if (isAppLevel) {
			rhythmAdParameters.appConfigJsonString = configJsonString;
			configParser.parseConfig(RhythmAdParameters
					.getValidString(rhythmAdParameters.appConfigJsonString));
		} else {
			rhythmAdParameters.masterConfigJsonstring = configJsonString;
			configParser.parseConfig(RhythmAdParameters
					.getValidString(rhythmAdParameters.masterConfigJsonstring));
		}
	}
}
