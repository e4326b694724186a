package com.brameno.ad.sdk.view;

/**
 * Implementers close their own Activity when asked.
 */
public interface CloseListener {
	/** Closes the Activity represented by the implementing context. */
	void closeActivity();
}
