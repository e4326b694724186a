/*
 * Plain holder for one keyed string value plus extra string parameters.
 */
package com.brameno.ad.sdk.config;

import java.util.HashMap;

public final class ConfigRecord {

    public String key;
    public String value;

    public HashMap<String, String> params; // key - value pair
}
