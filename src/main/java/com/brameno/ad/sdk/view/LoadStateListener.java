/*
 * Declares one callback taking whether something is now loading.
 */
package com.brameno.ad.sdk.view;

public interface LoadStateListener {
	public void onLoadingStateChanged(boolean loading);
}
