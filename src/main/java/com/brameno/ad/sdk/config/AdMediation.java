package com.brameno.ad.sdk.config;

import java.util.HashMap;

/**
 * Class To hold ad mediation information
 * 
 */
public final class AdMediation {

	/**
	 * One lock object shared by every AdMediation instance, not one per headers map.
	 */
	public String name;
	public String url;
	public HashMap<String,String> headers;

	public static Object headersLock = new Object();
}
