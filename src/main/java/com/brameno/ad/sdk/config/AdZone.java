package com.brameno.ad.sdk.config;

import java.util.HashMap;

/**
 * One tracking zone of the config (masterTracking, appTracking), listed under each of its events.
 */
public final class AdZone {

    public String name;
    public String url;
    public String type;
    public String level;
    public String timeInterval;
    public String event;
    public HashMap<String, String> headers;
}
