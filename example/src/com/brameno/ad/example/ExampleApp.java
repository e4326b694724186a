/*
 * The example app: an Activity that puts a BrameNoAd in its layout, prints each event the ad
 * reports to it and loads the ad from the ad server stand-in (stubs/AdServer.java, see README).
 *
 * It runs under Robolectric, Android's stand-in host here, whose WebView loads no page and runs no
 * script. So this example also plays the creative's side of the bridge: it reports the VPAID
 * template's page as loaded and makes the vpaid:// calls a VPAID creative makes, as the template's
 * script would. Its lines start with "creative:"; the app's lines start with "app:".
 *
 * Run: mvn -B -Pexample test (with the stand-in running). Setting: -Dexample.masterConfigUrl,
 * the master config URL (default http://127.0.0.1:8089/master.json).
 */
package com.brameno.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.RhythmEvent;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The calls a VPAID creative makes as it loads and plays to the end. */
    static final String[] CREATIVE_CALLS = {"onAdLoaded", "onAdStarted", "onAdImpression", "onAdVideoStart",
            "onAdPlaying", "onAdVideoFirstQuartile", "onAdVideoMidpoint", "onAdVideoThirdQuartile",
            "onAdVideoComplete", "onAdStopped"};

    /** The app's Activity: a BrameNoAd in its layout, loaded with the app's values. */
    public static class ExampleActivity extends Activity {
        BrameNoAd ad;
        RhythmEvent finish;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ad = new BrameNoAd(this);
            setContentView(ad);
            ad.setListener(new BrameNoAd.Listener() {
                @Override
                public void onAdEvent(RhythmEvent event, HashMap<String, String> params) {
                    System.out.println("app: " + event + " " + params);
                    if (event == RhythmEvent.AdStopped || event == RhythmEvent.AdError) {
                        finish = event;
                    }
                }
            });
            HashMap<String, String> appValues = new HashMap<>();
            appValues.put("placement", "demo");
            String masterConfigUrl = System.getProperty("example.masterConfigUrl", "http://127.0.0.1:8089/master.json");
            System.out.println("app: loading " + masterConfigUrl);
            ad.load(masterConfigUrl, appValues);
        }
    }

    @Test
    public void run() throws Exception {
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        if (!waitFor(() -> app.finish != null || (app.ad.videoAdView != null && app.ad.videoAdView.webView != null))) {
            return;
        }
        if (app.finish == null) {
            WebView view = app.ad.videoAdView.webView;
            ShadowWebView web = shadowOf(view);
            System.out.println("creative: template page loaded " + web.getLastLoadedUrl());
            web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
            idle();
            RhythmVideoAdInternal.WebAppInterface bridge =
                    (RhythmVideoAdInternal.WebAppInterface) web.getJavascriptInterface("rnmdBridgeCalls");
            for (int i = 0; i < CREATIVE_CALLS.length && app.finish == null; i++) {
                System.out.println("creative: vpaid://" + CREATIVE_CALLS[i]);
                // A creative's calls come over time. The pause also lets surefire, which passes this
                // output on about every 100 ms, show the line before the stand-in prints the call's requests.
                Thread.sleep(300);
                bridge.onBridgeCalls("vpaid://" + CREATIVE_CALLS[i]);
                idle();
            }
            waitFor(() -> app.finish != null);
        }
        // The SDK sends the tracking requests on background threads: give them time to arrive.
        Thread.sleep(1000);
        System.out.println("app: done");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        System.out.println("app: timed out");
        return false;
    }
}
