package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.media.MediaResponse;
import com.brameno.ad.sdk.util.AdError;

/**
 * Receives the outcome of an ad request; failures arrive through onAdError.
 */
public interface AdCallback {
	
	/** Called when the ad has been loaded. */
	void onAdLoaded(MediaResponse playableAd);

	/** Called when there was an error loading the ad. */
	void onAdError(AdError e);

}
