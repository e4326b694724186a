/*
 * Sends one tracking request per URL, choosing headers by matching the URL's host against the keys
 * of groups as regular expressions. A match supplies that ConfigGroup's params. With no match an
 * empty map goes out, which sendTrackingUrl replaces with the default User-Agent header. Each call
 * queues its own background request with no macro map.
 */
package com.brameno.ad.sdk.remote;

import android.net.Uri;

import com.brameno.ad.sdk.config.ConfigGroup;

import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;

public final class RemoteFetchTask implements Runnable {

	final Iterable urls;
	final AdCallback callback;
	final AdRequester requester;
	
	final HashMap groups;

	public RemoteFetchTask(AdRequester requester, Iterable urls,
			HashMap groups, AdCallback callback) {
		this.requester = requester;
		this.urls = urls;
		this.groups = groups;
		this.callback = callback;
	}

	@Override
	public void run() {
		HashMap<String, String> newHeaders;
		for (final String url : (Iterable <String>) urls) {
			Uri uri = Uri.parse(url);
			String host = "";
			if (uri.getHost() != null) {
				host = uri.getHost();
			}

			// use the headers of the first group whose host pattern matches
			newHeaders = new HashMap<String, String>();
			for (String hostPattern : (Set<String>) groups.keySet()) {
				// Pattern.matches needs the whole host to match: "ads" fails on "ads.host.net"
				// while "ads\\..*" succeeds. A URL with no host is tested as "". When several keys
				// match, HashMap iteration order decides which one wins.
				boolean matches = Pattern.matches(hostPattern, host);
				new StringBuilder("======Event tracking =================== ").append(host).append(" , ")
						.append(hostPattern).append(" , ").append(matches);
				if (matches) {
					newHeaders = ((ConfigGroup) groups.get(hostPattern)).params;
					break;
				}
			}
			requester.sendTrackingUrl(url, newHeaders, callback, null);
		}
	}
}
