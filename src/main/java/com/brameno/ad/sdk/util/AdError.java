/*
 * Names the failure kinds an ad flow can report: no ad, server or network failures, invalid ids,
 * and several timeouts.
 */
package com.brameno.ad.sdk.util;

public enum AdError {
    NO_AD,
    AD_SERVER_ERROR,
    NETWORK_ERROR,
    AD_ERROR,
    ERROR_TIMEOUT,
    INVALID_PLACEMENT_ERROR,
    INVALID_APPID_ERROR,
    VPAID_TEMPLATE_LOAD_ERROR,
    AD_REQUEST_TIMEOUT_ERROR,
    VPAID_TEMPLATE_TIMEOUT_ERROR,
    AD_LOADED_TIMEOUT_ERROR,
    START_AD_TIMEOUT_ERROR,
    AD_ALREADY_EXISTS;
}
