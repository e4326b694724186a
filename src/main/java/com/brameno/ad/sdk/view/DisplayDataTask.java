/*
 * Parses the ad's display-ad JSON string and applies it. It replaces the current video session's
 * tracking URL lists for a fixed set of events, stores the load and display scripts and parsed
 * tracking events on the ad, and then loads the creative into the ad's WebView, from a URL if one
 * is given and otherwise from inline HTML. A JSON error at any step clears the loading flag,
 * records AD_ERROR, sets the error state and stops the ad.
 */
package com.brameno.ad.sdk.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brameno.ad.sdk.events.DisplayEventTracker;
import com.brameno.ad.sdk.media.VideoSession;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdError;
import com.brameno.ad.sdk.util.DeviceUtils;

final class DisplayDataTask implements Runnable {

    final RhythmVideoAdInternal ad;

    DisplayDataTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        try {
            // Set before parsing; the catch block clears it again if the data cannot be read.
            this.ad.displayDataLoading = true;
            JSONObject data = new JSONObject(this.ad.displayAdData);
            // Only these keys are copied into session tracking; any other key in the JSON is not
            // used here.
            String[] eventNames = new String[]{"Impression", "ClickTracking", "Error", "start", "pause", "resume", "creativeView", "close", "skip"};
            int count = eventNames.length;

            // With no current media, tracking is skipped but the rest of the data is still
            // applied.
            VideoSession session = (VideoSession) this.ad.mediaResponse.getCurrentMedia();
            if (session != null) {
                for (int i = 0; i < count; ++i) {
                    String eventName = eventNames[i];
                    if (data.has(eventName)) {
                        HashMap<String, List<String>> urls = session.trackingUrls.get(eventName);
                        // The event's map is emptied and rebuilt with one entry keyed by the event
                        // name, so earlier URLs are dropped; an array of two URLs leaves exactly
                        // those two, trimmed.
                        urls.clear();
                        JSONArray urlArray = data.getJSONArray(eventName);

                        urls.put(eventName, new ArrayList<String>());

                        for (int j = 0; j < urlArray.length(); ++j) {
                            urls.get(eventName).add(urlArray.get(j).toString().trim());
                        }
                    }
                }
            }

            // getString and getJSONArray throw JSONException on a missing key, so url, html,
            // javascriptOnLoad, javascriptOnDisplay and trackingEvents must all be present.
            String url = data.getString("url");
            String html = data.getString("html");
            this.ad.javascriptOnLoad = data.getString("javascriptOnLoad");
            this.ad.javascriptOnDisplay = data.getString("javascriptOnDisplay");
            DisplayEventTracker tracker = new DisplayEventTracker();
            this.ad.trackingEvents = tracker.parseTrackingEvents(data.getJSONArray("trackingEvents"));
            // A non-blank URL wins and returns early; html is used only when url is blank, and if
            // both are blank nothing loads.
            if (!DeviceUtils.isBlank(url)) {
                this.ad.webView.loadUrl(url);
                return;
            }

            if (!DeviceUtils.isBlank(html)) {
                // The base URL comes from the global extras and falls back to an empty string when
                // the key is absent.
                Object baseUrlValue = AdSettings.getExtras().get("loadDisplayHtmlBaseUrl");
                String baseUrl = "";
                if (baseUrlValue != null) {
                    baseUrl = baseUrlValue.toString();
                }

                this.ad.webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Data without a needed key ends the ad with AD_ERROR, as a page load error does.
            this.ad.displayDataLoading = false;
            this.ad.lastErrorCode = AdError.AD_ERROR.toString();
            this.ad.playState = RhythmVideoAdInternal.PlayState.stateError;
            this.ad.onAdStopped("");
        }

    }
}
