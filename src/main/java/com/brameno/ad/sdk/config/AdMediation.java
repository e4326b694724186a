package com.brameno.ad.sdk.config;

import java.util.HashMap;

/**
 * Class To hold ad mediation information
 * 
 */
public final class AdMediation {

	public String name;
	public String url;
	public HashMap<String,String> headers;

	/**
	 * One lock object shared by every AdMediation instance, not one per headers map.
	 */
	public static Object headersLock = new Object();
}
