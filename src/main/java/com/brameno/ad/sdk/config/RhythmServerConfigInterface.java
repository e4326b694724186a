package com.brameno.ad.sdk.config;

import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;

/**
 * Callbacks from the config load; ConfigParser sends every parse failure as NETWORK_ERROR with
 * alternating label/value strings.
 */
public interface RhythmServerConfigInterface {

    /**
     * Called when Server Config has been fetched successfully
     */
    void configLoaded(RhythmAdParameters rhythmAdParameters);

    /**
     * Called when request for Server Config could not be made for any reason
     */
    void configError(NoAdReason reason, String[] details);
    
    void configLogMessage(String logMessage);
}
