/*
 * Reads the countdown timer settings from the ad's settings map and builds the timer view. Its
 * size comes from a JSON setting whose width and height are parsed against the screen's pixel
 * size. Only when both are positive does it load the timer page from the configured URL, passing
 * the ad's total duration.
 */
package com.brameno.ad.sdk.view;

import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

final class TimerSetupTask implements Runnable {
    final RhythmVideoAdInternal ad;

    TimerSetupTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        // A missing key parses as false.
        this.ad.timerShown = Boolean.parseBoolean(this.ad.settingsMap.get("countDownTimerVisible"));
        DisplayMetrics metrics = this.ad.context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int width = 0;
        int height = 0;
        // With no size setting no timer view is built; the start, resume and duration tasks check
        // timerView for null.
        if (this.ad.settingsMap.containsKey("countDownTimerSize")) {
            try {
                JSONObject size = new JSONObject(this.ad.settingsMap.get("countDownTimerSize"));
                if (size.has("width")) {
                    String value = size.getString("width").trim();
                    width = this.ad.parseSizeValue(value, screenWidth);
                }

                if (size.has("height")) {
                    String value = size.getString("height").trim();
                    height = this.ad.parseSizeValue(value, screenHeight);
                }

                // A dimension absent from the JSON stays 0, which still builds the view but skips
                // loading its page.
                this.ad.timerView = new RhythmTimerView(this.ad.context, width, height);
                this.ad.layoutTimerView();
                if (width > 0 && height > 0) {
                    RhythmTimerView timer = this.ad.timerView;
                    int duration = this.ad.mediaResponse.totalDuration;
                    String url = this.ad.settingsMap.get("countDownTimerUrl");
                    timer.runOnUi(new TimerLoadRunnable(timer, url, duration));
                }
            } catch (JSONException e) {
                // Malformed JSON leaves the timer view unbuilt, because the parse fails before
                // construction.
                e.printStackTrace();
            }

        }
    }
}
