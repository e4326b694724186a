/*
 * Talks to the ad server over HttpURLConnection. getUrlConnection opens a connection and
 * setRequestProperty attaches either the mediation headers or a default User-Agent. directLoadUrl,
 * like AdRequestRunnable, fetches a URL and on HTTP 200 passes the body to processResponse, which
 * feeds a lazily created parser bound to this instance. executeTrackingUrl fires tracking URLs on
 * JobRunner, expanding macros under a lock shared by every instance. addSDKSettings fills
 * sdkSettingsHashmap with app and device values and an advertising id that is cached across
 * instances; unexpected failures go to rhythmAdParameters.mBrameNoAd when it is set.
 */
package com.brameno.ad.sdk.remote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.parser.RhythmAdResponseParser;
import com.brameno.ad.sdk.parser.RhythmConfigHelper;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.JobRunner;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * Provides access to the ad server: loading ad responses, firing tracking URLs and
 * collecting the SDK settings sent with the requests.
 */
public final class RhythmAdServerAPI {

    /**
     * Receives dataNotLoaded and log messages; while it is null, setRequestProperty attaches no
     * headers at all.
     */
    public RhythmAdServerInterface rhythmAdServerInterface;

    public RhythmLocationManager rhythmLocationTracker;

    /**
     * Must be non-null before addSDKSettings is called, because the first put there is unguarded
     * and would throw a NullPointerException.
     */
    public HashMap<String, String> sdkSettingsHashmap;

    private Context context;

    /**
     * Shared by every instance; an empty value means the id has not been found yet, so each
     * addSDKSettings call retries the lookup until one succeeds.
     */
    private static String googlePlayServicesId = "";
    /**
     * Static like the id, so an instance that reuses the cached id reports the same opt-out.
     */
    private static Boolean isLimitAdTrackingEnabled = false;

    private final String GZIP = "gzip";

    /**
     * Leaves context and rhythmAdParameters null, so addSDKSettings would fail on its first use of
     * context.
     */
    public RhythmAdServerAPI() {
        super();
    }

    public RhythmAdServerAPI(Context context, RhythmAdParameters rhythmAdParameters) {

        this.context = context;
        this.rhythmAdParameters = rhythmAdParameters;
    }

    /**
     * Notifications are dropped when no interface is set.
     */
    public final void dataNotLoaded(NoAdReason reason, String[] reasonDetails) {
        if (null != rhythmAdServerInterface) {
            rhythmAdServerInterface.dataNotLoaded(reason, reasonDetails);
        }
    }

    /**
     * Headers are attached to ad requests only when this and rhythmAdServerInterface are both set.
     */
    public AdMediation adMediation = null;

    /**
     * Returns at once; the request runs later on JobRunner. A null or empty tracking URL submits
     * nothing. The rhythmAdServerInterface parameter shadows the field of the same name.
     */
    public final void executeTrackingUrl(final String event, final String trackingUrl,
                                   final HashMap<String, String> headerHashMap,
                                   final RhythmAdServerInterface rhythmAdServerInterface,
                                   final HashMap<String, String> mediationHashMap) {

        if (!Util.isNull(trackingUrl)) {
            JobRunner.instance.submit(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection urlConnection = null;
                    String trackingUrlFinal = "";
                    try {
                        // The lock covers only macro expansion and header building. The network
                        // call happens after it is released, so slow servers do not block other
                        // tracking jobs.
                        synchronized (TrackEventLock) {
                            RLog.d("Event " + event + " has the TrackEventLock lock");

                            RhythmConfigHelper rhythmConfigHelper = new RhythmConfigHelper(rhythmAdParameters);

                            // The URL is expanded with the flag true, and header values below are
                            // expanded with false.
                            trackingUrlFinal = rhythmConfigHelper.getMacroReplacedInTrackingUrl(trackingUrl, true, mediationHashMap);

                            RLog.d("Executing Tracking URL " + trackingUrlFinal);

                            // If expansion yields an empty URL, urlConnection stays null and no
                            // request is sent.
                            if (!Util.isNull(trackingUrlFinal)) {
                                urlConnection = (HttpURLConnection) new URL(trackingUrlFinal).openConnection();
                                if (null != urlConnection) {
                                    // A 10 second connect timeout; no read timeout is set here.
                                    urlConnection.setConnectTimeout(10000);

                                    HashMap<String, String> headers;
                                    headers = headerHashMap;
                                    // Falls back to the default User-Agent only when the caller
                                    // passes no map or an empty one.
                                    if (headers == null || headers.isEmpty()) {
                                        headers = getDefaultHeaders();
                                    }
                                    if (headers != null) {
                                        Iterator<String> headersIterator = headers.keySet().iterator();
                                        while (headersIterator.hasNext()) {
                                            String key = headersIterator.next();
                                            String value = headers.get(key);

                                            value = rhythmConfigHelper.getMacroReplacedInTrackingUrl(value, false, mediationHashMap);
                                            // Writes the expanded value back into the map, which
                                            // is the caller's own when one was passed. Replacing
                                            // the value of an existing key is not a structural
                                            // change to a HashMap, so the key iteration is not
                                            // broken.
                                            headers.put(key, value);
                                            urlConnection.setRequestProperty(key, value);
                                        }
                                    }

                                    // The log holds the URL, then the headers on a new line, and
                                    // is sent only when an interface was passed.
                                    String log = trackingUrlFinal;
                                    if (null != rhythmAdServerInterface) {
                                        if (null != headers) {
                                            log += "\n" + headers.toString();
                                            dispatchLog(rhythmAdServerInterface, log);
                                        } else {
                                            dispatchLog(rhythmAdServerInterface, log);
                                        }
                                    }
                                    RLog.d("======Event tracking headers =================== " + headers);
                                    RLog.d("Event " + event + " is releasing the TrackEventLock lock");
                                }
                            }
                        }

                        // getResponseCode sends the request and reads the status line; the
                        // response body is never read.
                        if (null != urlConnection) {
                            urlConnection.connect();
                            RLog.d("Tracking URL Response code" + urlConnection.getResponseCode() + " - " + trackingUrlFinal);
                        }

                    } catch (IOException e) {
                        // IOExceptions are only logged, while other exceptions are also reported.
                        RLog.e(e, "Error executeTrackingUrl %s", trackingUrlFinal);
                    } catch (Exception e) {
                        RLog.e(e, "AdServer error");
                        if (null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
                                rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=executeTrackingUrl");
                        }
                    } finally {
                        try {
                            if (urlConnection != null)
                                urlConnection.disconnect();
                        } catch (Exception e) {
                            RLog.e(e, "AdServer error");
                            if (null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
                                rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=executeTrackingUrl");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Once directLoadUrl sets this to false, every later setRequestProperty call clears
     * adMediation.headers in place; nothing in this class sets it back to true.
     */
    public boolean useHeaders = true;

    public RhythmAdParameters rhythmAdParameters = null;

    /**
     * The parser is created on the first response and reused afterwards; this method leaves the
     * stream to the parser and does not close it.
     */
    final void processResponse(InputStream in, String url) throws IOException {
        if (this.rhythmAdResponseParser == null) {
            this.rhythmAdResponseParser = new RhythmAdResponseParser(this);
        }
        this.rhythmAdResponseParser.parse(in, url);
    }

    private RhythmAdResponseParser rhythmAdResponseParser;

    /**
     * Opens a connection to the given URL and sets its request headers.
     *
     * @return the connection, or null if the URL is empty or the connection could not be opened
     */
    protected final URLConnection getUrlConnection(String url, RhythmAdServerInterface adServerInterface) {
        // An empty URL returns null without notifying the interface. An IOException while opening
        // notifies the interface with Function=getUrlConnection and also returns null, so callers
        // must check for null.
        if (!Util.isNull(url)) {
            try {
                URLConnection con = new URL(url).openConnection();
                if (null != con) {
                    setRequestProperty(con, url);
                    return con;
                }
            } catch (IOException e) {
                RLog.e(e, "Error loading %s", url);
                RLog.e(e, "AdServer error");
                if (adServerInterface != null) {
                    adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR, new String[]{
                            "Reason", "Exception",
                            "Exception", e.getClass().getName(),
                            "ExceptionMessage", e.getMessage(),
                            "URL", url,
                            "Function", "getUrlConnection"});
                }
            }
        }
        return null;
    }

    /**
     * Static, so macro expansion is serialized across all instances and all tracking jobs.
     */
    static final Object TrackEventLock = new Object();

    private void setRequestProperty(URLConnection con, String url)
            throws IOException {
        // If the interface or adMediation is missing, the connection is left with only the
        // defaults HttpURLConnection supplies.
        if (con != null && rhythmAdServerInterface != null && adMediation != null) {
            HashMap<String, String> headerHashMap = null;
            // Held while reading, clearing and applying the shared mediation header map, so no one
            // else changes it mid-iteration.
            synchronized (AdMediation.headersLock) {
                headerHashMap = adMediation.headers;
                // Clearing empties the shared map itself, so other readers of adMediation.headers
                // also see it empty, and this request falls to the default-header branch.
                if (!useHeaders) {
                    if (headerHashMap != null) {
                        headerHashMap.clear();
                    }
                }
                RLog.d("======admediation headers=================== " + headerHashMap);
                // Mediation headers take the place of the default User-Agent entirely; a map of
                // only {X-Foo=1} sets X-Foo and no User-Agent.
                if (headerHashMap != null && !headerHashMap.isEmpty()) {
                    String log = url;
                    log += "\n" + headerHashMap.toString();
                    dispatchLog(rhythmAdServerInterface, log);

                    Iterator<String> headersIterator = headerHashMap.keySet().iterator();
                    while (headersIterator.hasNext()) {
                        String key = headersIterator.next();
                        String value = headerHashMap.get(key);
                        con.setRequestProperty(key, value);
                    }
                } else {
                    // Fallback to the single User-Agent header.
                    HashMap<String, String> defaultHeadersHashmap = getDefaultHeaders();
                    String log = url;
                    log += "\n" + defaultHeadersHashmap.toString();
                    dispatchLog(rhythmAdServerInterface, log);
                    Iterator<String> headersIterator = defaultHeadersHashmap.keySet().iterator();
                    while (headersIterator.hasNext()) {
                        String key = headersIterator.next();
                        String value = defaultHeadersHashmap.get(key);
                        con.setRequestProperty(key, value);
                    }
                }

            }
        }
    }

    /**
     * Builds a new map on each call, so callers such as executeTrackingUrl can write into it
     * freely.
     */
    private static HashMap<String, String> getDefaultHeaders() {
        HashMap<String, String> headerHashMap = new HashMap<String, String>();
        headerHashMap.put("User-Agent", Util.userAgent);
        return headerHashMap;
    }

    private static void dispatchLog(RhythmAdServerInterface rhythmAdServerInterface, String log) {
        if (null != rhythmAdServerInterface) {
            rhythmAdServerInterface.logMessage(log);
        }
    }

    /**
     * Runs synchronously on the calling thread, unlike executeTrackingUrl.
     */
    public final void directLoadUrl(String url,
                                    RhythmAdServerInterface adServerInterface) {
        // This lasting side effect turns off mediation headers for every later request made
        // through this instance, including those from AdRequestRunnable, since both use
        // getUrlConnection.
        useHeaders = false;
        if (!Util.isNull(url)) {
            HttpURLConnection con = null;
            long startTime = 0;
            long endTime = 0;
            try {
                RLog.d("directLoadUrl================ " + url);
                startTime = System.currentTimeMillis();
                con = (HttpURLConnection) getUrlConnection(url, adServerInterface);
                if (con != null) {
                    con.connect();
                    endTime = System.currentTimeMillis();
                    final int status = con.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(con.getInputStream());
                        RLog.d("Executing URL: " + url);
                        // A second getResponseCode call returns the status already read and does
                        // not send the request again.
                        RLog.d("Response Code: " + con.getResponseCode());
                        processResponse(in, url);
                    } else {
                        RLog.e("AdServer error: unexpected server status of %d", status);
                        if (adServerInterface != null) {
                            adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR, new String[]{
                                    "Reason", "ResponseCode",
                                    "ResponseCode", String.valueOf(status),
                                    "URL", url,
                                    "Function", "directLoadUrl"});
                        }
                    }
                }
            } catch (IOException e) {
                RLog.e(e, "Error loading %s", url);
                RLog.e(e, "AdServer error");
                if (adServerInterface != null) {
                    adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR, new String[]{
                            "Reason", "Exception",
                            "Exception", e.getClass().getName(),
                            "ExceptionMessage", e.getMessage(),
                            "URL", url,
                            "Function", "directLoadUrl"});
                }
            } catch (Exception e) {
                // Non-IO exceptions both notify the interface and are reported; AdRequestRunnable
                // only reports them.
                if (adServerInterface != null) {
                    adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR, new String[]{
                            "Reason", "Exception",
                            "Exception", e.getClass().getName(),
                            "ExceptionMessage", e.getMessage(),
                            "URL", url,
                            "Function", "directLoadUrl"});
                }
                reportException(e);
            } finally {
                try {
                    if (con != null)
                        con.disconnect();
                } catch (Exception e) {
                    // A disconnect failure is reported and then swallowed.
                    reportException(e);

                }
            }
        }
    }

    /**
     * Stores the static flag as text; this gives "false" until a lookup finds limit-ad-tracking
     * turned on. It runs before and after the advertising-id lookup so the final value reflects a
     * fresh lookup.
     */
    private void addTrackOptOut() {
        if (null != sdkSettingsHashmap) {
            sdkSettingsHashmap.put("trackOptOut", String.valueOf(isLimitAdTrackingEnabled));
        }
    }

    /**
     * Needs context, sdkSettingsHashmap and rhythmAdParameters in place. When no id is cached, the
     * Play services lookup blocks; if it is called on the main thread it throws
     * IllegalStateException, which is caught below. Values are overwritten on each call, so the
     * map holds the latest request's settings.
     */
    public final void addSDKSettings() {
        sdkSettingsHashmap.put("bundleId", context.getPackageName());
        sdkSettingsHashmap.put("userAgent", Util.userAgent);
        sdkSettingsHashmap.put("networkType", Util.getNetworkType(context));
        sdkSettingsHashmap.put("cache_control", "no-transform");
        sdkSettingsHashmap.put("encoding", GZIP);
        sdkSettingsHashmap.put("deviceLanguage", Util.getDeviceLanguage());
        sdkSettingsHashmap.put("sdkVersion", "6.4".trim());

        String appName = "";
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (null != applicationInfo) {
                try {
                    // labelRes is 0 when the label is not a resource, and the lookup then throws;
                    // the getApplicationLabel step below covers that case.
                    appName = context.getString(applicationInfo.labelRes);
                } catch (Exception ex) {
                    RLog.d("addSDKSettings appName ex: " + ex);
                }
                if (Util.isNull(appName)) {
                    appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
                }
            }
            // The package name is the last fallback. If the outer catch fires, appName keeps
            // whatever it held, which may still be empty.
            if (Util.isNull(appName)) {
                appName = context.getPackageName();
            }
        } catch (Exception ex) {
            RLog.d("addSDKSettings ex: " + ex);
            reportException(ex);
        }

        sdkSettingsHashmap.put("appName", appName);

        sdkSettingsHashmap.put("screenWidth", Util.getScreenWidth());
        sdkSettingsHashmap.put("screenHeight", Util.getScreenHeight());
        sdkSettingsHashmap.put("carrierName", Util.getCarrierName(context));
        sdkSettingsHashmap.put("platform", "Android");
        // Gives an integer from 0 to 9999999; a random value of 0.1234567891 becomes 1234567.
        sdkSettingsHashmap.put("cacheBuster", String.valueOf(Math.round(Math.floor(Math.random() * 10000000))));

        sdkSettingsHashmap.put("osVersion", String.valueOf(Build.VERSION.RELEASE));
        sdkSettingsHashmap.put("deviceModel", Util.getDeviceName());
        sdkSettingsHashmap.put("deviceType", Util.getDeviceType(context));
        sdkSettingsHashmap.put("orientation", Util.getOrientation(context));
        sdkSettingsHashmap.put("interceptProxy", "true");

        String sdkAdRequestId = "";
        try {
            // A new id on every call, so each settings build is tagged as a separate request.
            sdkAdRequestId = UUID.randomUUID().toString();
        } catch (Exception ex) {
            RLog.e("randomUUID ex:", ex);
        }
        sdkSettingsHashmap.put("sdkAdRequestId", sdkAdRequestId);

        try {
            if (null != sdkSettingsHashmap) {
                // Zero is read as no fix, so both coordinates must be non-zero; a position exactly
                // on the equator is left out. A null tracker throws, the catch below takes it, and
                // lat and lon are omitted.
                if (rhythmLocationTracker.getLatitude() != 0 && rhythmLocationTracker.getLongitude() != 0) {
                    sdkSettingsHashmap.put("lat", String.valueOf(rhythmLocationTracker.getLatitude()));
                    sdkSettingsHashmap.put("lon", String.valueOf(rhythmLocationTracker.getLongitude()));
                }
            }
        } catch (Exception e) {
            RLog.d("addSdkLatLong ex: " + e);
        }

        if (null != sdkSettingsHashmap) {
            // idType 3 pairs with androidId and is changed to 2 below whenever an advertising id
            // is known.
            String udid = Util.getUdid(context);
            sdkSettingsHashmap.put("androidId", udid);
            sdkSettingsHashmap.put("idType", "3");
        }

        addTrackOptOut();

        sdkSettingsHashmap.put("trackOptOut", String.valueOf(isLimitAdTrackingEnabled));
        // The advertising id is looked up once and cached for later requests
        if (Util.isNull(googlePlayServicesId)) {
            // Stays null on any failure, which leaves the cached id empty so the next call tries
            // again.
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IllegalStateException illegalStateException) {
                reportException(illegalStateException);
                RLog.e("AdvertisingIdclient IllegalStateException");
            } catch (GooglePlayServicesRepairableException googlePlayServicesRepairableException) {
                reportException(googlePlayServicesRepairableException);
                RLog.e("AdvertisingIdclient GooglePlayServicesRepairableException");
            } catch (IOException ioException) {
                reportException(ioException);
                RLog.e("AdvertisingIdclient IOException");
            } catch (GooglePlayServicesNotAvailableException googlePlayServicesNotAvailableException) {
                reportException(googlePlayServicesNotAvailableException);
                RLog.e("AdvertisingIdclient GooglePlayServicesNotAvailableException");

            } catch (Exception e) {
                reportException(e);
                RLog.e("AdvertisingIdclient Exception");
            }

            try {
                if (null != adInfo) {
                    // Both statics are set together, so trackOptOut always comes from the same
                    // lookup as the cached id.
                    googlePlayServicesId = adInfo.getId();
                    isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                }
            } catch (Exception exceptionGetId) {
                // Resets both statics so a half-read result is not kept.
                reportException(exceptionGetId);
                googlePlayServicesId = "";
                isLimitAdTrackingEnabled = false;
            }
        }

        // An id cached by an earlier call or another instance is used here without a new lookup.
        if (null != sdkSettingsHashmap && !Util.isNull(googlePlayServicesId)) {
            sdkSettingsHashmap.put("googleAdId", googlePlayServicesId);
            sdkSettingsHashmap.put("idType", "2");
        }

        // Puts the value again so trackOptOut reflects a flag read by the lookup just above.
        addTrackOptOut();
    }

    /**
     * Exceptions are dropped when no parameters or reporter are set.
     */
    private void reportException(Exception e) {
        if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
            rhythmAdParameters.mBrameNoAd.reportException(e);
        }
    }
}
