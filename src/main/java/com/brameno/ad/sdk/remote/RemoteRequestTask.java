/*
 * Performs one ad request. It opens a connection through the requester so that its headers apply,
 * connects, and on HTTP 200 hands the buffered body to requester.parseResponse, which starts a new
 * AdResponseParser. Any other status, or an IOException, is reported to the callback as
 * AD_SERVER_ERROR.
 */
package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdError;
import com.brameno.ad.sdk.util.AdLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public final class RemoteRequestTask implements Runnable {

	final AdCallback callback;
	final AdRequester requester;
	final String url;

	public RemoteRequestTask(AdRequester requester, String url,
			AdCallback callback) {
		this.requester = requester;
		this.url = url;
		this.callback = callback;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;

		try {
			new StringBuilder("buildRequestUrl================ ").append(url);
			URLConnection connection = requester.openConnection(url, callback);
			conn = (HttpURLConnection)connection;
			// openConnection has already reported the failure
			if (conn == null) {
				return;
			}
			conn.connect();

			// adRequestTimeout is cast to int milliseconds and applies only to reading the body
			// after the connect above.
			conn.setReadTimeout((int)AdSettings.adRequestTimeout);

			int responseResult = conn.getResponseCode();

			if (responseResult == HttpURLConnection.HTTP_OK) {
				InputStream response = new BufferedInputStream(conn.getInputStream());

				requester.parseResponse(response);
			} else {
				AdLog.logMessage("AdServer error: unexpected server status of %d",
						responseResult);
				callback.onAdError(AdError.AD_SERVER_ERROR);
			}
		} catch (IOException exception) {
			AdLog.logError(exception, "AdServer error");
			callback.onAdError(AdError.AD_SERVER_ERROR);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
