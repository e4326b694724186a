package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.util.NoAdReason;

/**
 * Receives the outcome of an ad request: a loaded session, or a failure reason with details.
 */
public interface RhythmAdServerInterface {
	
	/** Received video ad session */
	public void videoSessionLoaded(VideoAdSession videoAdSession);

	/** ad data not loaded */
	public void dataNotLoaded(NoAdReason reason, String[] data);

	/** log message */
	public void logMessage(String message);
}
