/*
 * Plain holder for a named group of string key-value parameters.
 */
package com.brameno.ad.sdk.config;

import java.util.HashMap;

public final class ConfigGroup {

    public String name;
    public HashMap<String, String> params;
}
