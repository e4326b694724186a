/*
 * Callback for the outcome of config loading: success, or failure with an AdError.
 */
package com.brameno.ad.sdk.config;

import com.brameno.ad.sdk.util.AdError;

public interface ConfigListener {

    void onConfigLoaded();

    void onConfigFailed(AdError adError);
}
