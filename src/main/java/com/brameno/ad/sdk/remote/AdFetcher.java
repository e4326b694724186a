package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.config.ConfigListener;
import com.brameno.ad.sdk.parser.ConfigParser;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdError;
import com.brameno.ad.sdk.util.AdLog;
import com.brameno.ad.sdk.util.BackgroundExecutor;
import com.brameno.ad.sdk.util.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches remote configuration. For the app config (isAppConfig), a failed fetch re-parses the
 * stored AdSettings.masterConfigJson instead of reporting an error.
 */
public final class AdFetcher {

	private ConfigParser contentParser;
	public ConfigListener callback;
	public boolean isAppConfig = false;

	public AdFetcher(ConfigListener listener) {

		this.callback = listener;
		contentParser = new ConfigParser(this);
	}

	/**
	 * Runs on BackgroundExecutor, so onConfigFailed is called on that thread, on the listener
	 * argument rather than the callback field.
	 */
	public final void fetchUrl(final ConfigListener listener, final String url){

		BackgroundExecutor.instance.submit(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection connection = null;

				try {
					URL urlObj = new URL(url);
					connection = (HttpURLConnection) urlObj.openConnection();

					int cacheBuster = (int) (Math.random()*10000);
					Object[] logArgs = {cacheBuster, url};
					connection.setRequestProperty("User-Agent", DeviceUtils.userAgent);
					connection.setRequestProperty("cache_control", "no-transform");
					
					// getResponseCode opens the connection itself, so the following connect() has
					// no further effect.
					int responseResult = connection.getResponseCode();
					connection.connect();
					if (responseResult == HttpURLConnection.HTTP_OK) {
						if(!isAppConfig){
							// A successful master fetch clears appConfigJson, and handleContent then
							// stores the body in masterConfigJson.
							AdSettings.appConfigJson = "";
						}
						InputStream is = new BufferedInputStream (connection.getInputStream());
						handleContent(DeviceUtils.readStream(is));						
					} else {
						if(isAppConfig){
							// The previously stored masterConfigJson is parsed again, and
							// handleContent copies it into appConfigJson.
							handleContent(AdSettings.masterConfigJson);
						} else {
							listener.onConfigFailed(AdError.NETWORK_ERROR);
						}
					}
				} catch (IOException exception) {

					exception.printStackTrace();
					AdLog.logMessage("AdServer error ", exception);
					new StringBuilder("AdServer error ").append(url).append(" , ").append(isAppConfig);

					if(isAppConfig){
						handleContent(AdSettings.masterConfigJson);
					} else {
						listener.onConfigFailed(AdError.NETWORK_ERROR);
					}
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});

	}

	/**
	 * isAppConfig decides whether the response is stored in appConfigJson or masterConfigJson
	 * before it is parsed.
	 */
	public final void handleContent(String responseMsg) {
		if(isAppConfig){
			AdSettings.appConfigJson = responseMsg;
			contentParser.parseConfig(AdSettings.appConfigJson);
		} else {
			AdSettings.masterConfigJson = responseMsg;
			contentParser.parseConfig(AdSettings.masterConfigJson);
		}
	}
}
