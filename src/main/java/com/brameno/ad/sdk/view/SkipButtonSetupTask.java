/*
 * Reads the skip or close button settings from the ad's settings map and builds the skip view.
 * Display ads use the close-display keys and video ads use the skip-button keys. Width and height
 * come from a JSON size setting, parsed against the screen's pixel size. The view loads its image
 * URL only when both values are positive.
 */
package com.brameno.ad.sdk.view;

import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

final class SkipButtonSetupTask implements Runnable {
    final RhythmVideoAdInternal ad;

    SkipButtonSetupTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        this.ad.skipEnabled = this.ad.isSkipEnabled();
        // A missing key yields null, which parseBoolean reads as false.
        this.ad.backButtonEnabled = Boolean.parseBoolean(this.ad.settingsMap.get("allowDeviceBackButtonPress"));
        String sizeKey = this.ad.displayAd ? "closeDisplayButtonSize" : "skipButtonSize";
        String urlKey = this.ad.displayAd ? "closeDisplayButtonUrl" : "skipButtonUrl";
        DisplayMetrics metrics = this.ad.context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int width = 0;
        int height = 0;
        // Without a size setting, no skip view is built at all.
        if (this.ad.settingsMap.containsKey(sizeKey)) {
            try {
                JSONObject size = new JSONObject(this.ad.settingsMap.get(sizeKey));
                if (size.has("width")) {
                    String value = size.getString("width").trim();
                    // Width is parsed against the screen width, and height below against the
                    // screen height.
                    width = this.ad.parseSizeValue(value, screenWidth);
                }

                if (size.has("height")) {
                    String value = size.getString("height").trim();
                    height = this.ad.parseSizeValue(value, screenHeight);
                }

                // The view is built and laid out even at zero size; a dimension absent from the
                // JSON stays 0, which skips loading the URL.
                this.ad.skipView = new RhythmSkipView(this.ad.context, this.ad, width, height);
                this.ad.layoutSkipView();
                if (width > 0 && height > 0) {
                    RhythmSkipView skip = this.ad.skipView;
                    String readyUrl = this.ad.settingsMap.get(urlKey);
                    skip.readyUrl = readyUrl;
                    skip.runOnUi(new SkipUrlRunnable(skip, readyUrl));
                }
            } catch (JSONException e) {
                // Malformed JSON leaves the skip view unbuilt, because the parse fails before
                // construction.
                e.printStackTrace();
            }

        }
    }
}
