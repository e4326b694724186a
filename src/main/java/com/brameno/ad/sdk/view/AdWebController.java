/*
 * Fires the tracking zones configured for each event name. fireZones looks up an event's zones and
 * gates each one through shouldTrack, which keeps per-zone next-allowed times in a saved JSON
 * preference. A passing zone is either sent as a tracking request through AdRequester or, for
 * iframe zones, queued as a resolved value while a hidden delegate WebView reloads.
 * TrackingWebViewClient drains that queue when the delegate page finishes, calling
 * net.rnmd.startEventTracker once per entry.
 */
package com.brameno.ad.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.brameno.ad.sdk.config.AdZone;
import com.brameno.ad.sdk.parser.ConfigResolver;
import com.brameno.ad.sdk.remote.AdCallback;
import com.brameno.ad.sdk.remote.AdRequester;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.DeviceUtils;

public final class AdWebController {
    public Context context = null;
    public HashMap<String, String> params;
    public AdCallback remote = null;
    /**
     * Resolved iframe tracker values waiting for the delegate page; the shown code fills and
     * drains it on the main thread.
     */
    public ArrayList<String> trackingEvents = new ArrayList();
    /**
     * Zones keyed by event name, read from AdSettings once in the constructor.
     */
    public HashMap<String, ArrayList<AdZone>> trackerConfigs = null;
    /**
     * Created on the first iframe zone, then reused.
     */
    public WebView webView = null;
    /** The delegate page of this controller's config (AdSettings.reset() clears iframeTrackingDelegateUrl). */
    public String delegateUrl = null;

    public final class TrackingWebViewClient extends WebViewClient {
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
        }

        public final void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Tracker scripts are injected only after the delegate page finishes loading. Each
            // queued event gets one call, in list order.
            if (url.equals(AdWebController.this.delegateUrl)) {
                for (String event : AdWebController.this.trackingEvents) {
                    // Escape the event so it stays inside the JavaScript string literal
                    String escapedEvent = String.valueOf(event).replace("\\", "\\\\").replace("'", "\\'");
                    AdWebController.this.webView.loadUrl(String.format("javascript:%s", "net.rnmd.startEventTracker('" + escapedEvent + "')"));
                }
                // Clearing after the loop injects each entry once; entries queued later wait for
                // the next reload.
                AdWebController.this.trackingEvents.clear();
            }
        }
    }

    public AdWebController(Context context, AdCallback remote) {
        this.context = context;
        this.trackerConfigs = AdSettings.getZonesByEvent();
        this.delegateUrl = AdSettings.iframeTrackingDelegateUrl;
        this.remote = remote;
    }

    /**
     * Fires each zone listed for the event that shouldTrack allows, with the reserved macros
     * eventName and vpaidEventParameters (the bridge URL's query): an iframe zone is queued and
     * injected into the delegate page (delegateUrl) once it has loaded; any other zone
     * is sent as a tracking request with the zone's headers.
     */
    public final void fireZones(String eventName, String eventUrl) {
        // An event with no configured zones does nothing.
        ArrayList<AdZone> zones = this.trackerConfigs.get(eventName);
        if (zones == null) {
            return;
        }
        HashMap<String, String> macros = new HashMap<String, String>();
        macros.put("eventName", eventName);
        // The query is passed on still encoded; a URL without one gives an empty string.
        String query = Uri.parse(eventUrl).getEncodedQuery();
        macros.put("vpaidEventParameters", query == null ? "" : query);
        for (AdZone zone : zones) {
            // The gate is keyed by zone name, so zones sharing a name share one time slot.
            if (!shouldTrack(zone.name, System.currentTimeMillis(), zone.timeInterval)) {
                continue;
            }
            if ("iframe".equalsIgnoreCase(zone.type)) {
                final String trackerUrl = new ConfigResolver().resolveWithOverrides(zone.url, true, macros);
                // queued on the main thread, where onPageFinished reads the queue
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public final void run() {
                        AdWebController.this.trackingEvents.add(trackerUrl);
                        if (AdWebController.this.webView == null) {
                            // Runs inside the main-thread post as WebView requires; JavaScript is
                            // enabled so the javascript: URLs in onPageFinished run.
                            AdWebController.this.webView = new WebView(AdWebController.this.context);
                            AdWebController.this.webView.getSettings().setJavaScriptEnabled(true);
                            AdWebController.this.webView.setWebViewClient(new TrackingWebViewClient());
                        }
                        // Each queued event reloads the delegate page; one finish drains whatever
                        // has been queued by then.
                        AdWebController.this.webView.loadUrl(AdWebController.this.delegateUrl);
                    }
                });
            } else {
                // Copies the zone's headers so the request gets its own map.
                HashMap<String, String> headers = zone.headers == null ? null : new HashMap<String, String>(zone.headers);
                new AdRequester(this.context).sendTrackingUrl(zone.url, headers, this.remote, macros);
            }
        }
    }

    /**
     * The preference maps each name to always, never, or a next-allowed time in milliseconds
     * stored as text. A name not yet saved is allowed, so never means once: the first call saves
     * never and later calls return false. With interval 60 at time 1000 the call saves 61000.0; a
     * call at 30000 is refused and one at 61000 is allowed.
     */
    public final boolean shouldTrack(String eventName, long currentTime, String timeInterval) {
        boolean canTrack = false;
        String nextTrackTime = "never";
        String timePrefs = DeviceUtils.loadPref(this.context, "trackingTimeInterval");
        JSONObject trackingInfos = new JSONObject();
        if (timeInterval.equalsIgnoreCase("never") || timeInterval.equalsIgnoreCase("always")) {
            if (timeInterval.equalsIgnoreCase("always")) {
                nextTrackTime = "always";
            }
        } else {
            // Outside the try, Double.parseDouble throws NumberFormatException for an interval
            // that is neither a number nor always or never.
            nextTrackTime = String.valueOf(((double) currentTime) + (Double.parseDouble(timeInterval) * 1000.0d));
        }
        try {
            if (!DeviceUtils.isBlank(timePrefs)) {
                trackingInfos = DeviceUtils.toJsonObject(timePrefs);
            }
            if (trackingInfos.has(eventName)) {
                String trackTime = trackingInfos.getString(eventName);
                if (trackTime.equalsIgnoreCase("always")) {
                    canTrack = true;
                } else if (!trackTime.equalsIgnoreCase("never")) {
                    double nextAllowedMillis = Double.parseDouble(trackTime);
                    // A stored 0 is always allowed.
                    if (currentTime >= nextAllowedMillis || nextAllowedMillis == 0.0d) {
                        canTrack = true;
                    }
                }
            } else {
                canTrack = true;
            }
            if (canTrack) {
                // Only allowed calls move the next time forward and write the whole object back; a
                // refused call saves nothing.
                trackingInfos.put(eventName, nextTrackTime);
                DeviceUtils.savePref(this.context, "trackingTimeInterval", trackingInfos.toString());
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
        return canTrack;
    }
}
