package com.brameno.ad.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the ad job as an app does (an Activity with a BrameNoAd in its layout, loaded from configs
 * on a TestServer) and plays the creative's side of the bridge, as the template's script would.
 */
public final class AdHarness {

    public final TestServer server;
    public final Activity activity;
    public final BrameNoAd ad;
    public final List<RhythmEvent> events = new ArrayList<>();
    public final List<HashMap<String, String>> params = new ArrayList<>();
    public final HashMap<String, String> appValues = new HashMap<>();
    public String masterUrl;

    /** config: extra app config members, as JSON text after a comma (or ""). */
    public AdHarness(String config) throws Exception {
        AdSettings.reset();
        server = new TestServer();
        masterUrl = server.serve("/master.json",
                "{\"configFormatVersion\":\"1.0\",\"appConfigUrl\":\"{base}/app.json\"}");
        server.serve("/app.json", "{\"configFormatVersion\":\"1.0\","
                + "\"vpaidTemplateUrl\":\"{base}/template.html\",\"wrapperLevels\":\"2\","
                + "\"vpaidTimeoutSeconds\":\"30\",\"adLoadedTimeoutSeconds\":\"30\",\"startAdTimeoutSeconds\":\"30\","
                + "\"heartbeatTimeoutSeconds\":\"30\",\"adPlayingTimeoutSeconds\":\"30\","
                + "\"adMediationTypes\":{\"preroll\":{\"placement\":[\"home\"],\"defaults\":{}}},"
                + "\"adMediation\":{\"preroll\":[{\"name\":\"c1\",\"url\":\"{base}/vast.xml\",\"headers\":{}}]}"
                + config + "}");
        server.serve("/vast.xml", vast("ad"));
        server.serve("/template.html", "<html></html>");
        appValues.put("placement", "home");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new BrameNoAd(activity);
        activity.setContentView(ad);
        ad.setListener(new BrameNoAd.Listener() {
            @Override
            public void onAdEvent(RhythmEvent event, HashMap<String, String> eventParams) {
                events.add(event);
                params.add(eventParams);
            }
        });
    }

    /** An inline VAST whose tracking URLs are /name, /name-start... on the server. */
    public static String vast(String name) {
        return "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><Impression>{base}/" + name + "</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:30</Duration><TrackingEvents>"
                + track(name, "start") + track(name, "firstQuartile") + track(name, "midpoint")
                + track(name, "thirdQuartile") + track(name, "complete") + track(name, "pause")
                + track(name, "resume") + track(name, "skip") + track(name, "close")
                + "</TrackingEvents><VideoClicks><ClickTracking>{base}/" + name + "-click</ClickTracking>"
                + "</VideoClicks></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private static String track(String name, String event) {
        return "<Tracking event=\"" + event + "\">{base}/" + name + "-" + event + "</Tracking>";
    }

    /** Loads the ad and waits until its player has loaded the VPAID template. */
    public RhythmVideoAdInternal load() throws Exception {
        ad.load(masterUrl, appValues);
        waitFor(() -> ad.videoAdView != null && ad.videoAdView.webView != null);
        assertTrue(web().getLastLoadedUrl().endsWith("/template.html"));
        return ad.videoAdView;
    }

    public ShadowWebView web() {
        return shadowOf(ad.videoAdView.webView);
    }

    /** The template page finishes loading, as the web view would report it. */
    public void templateLoaded() throws Exception {
        WebView view = ad.videoAdView.webView;
        shadowOf(view).getWebViewClient().onPageFinished(view, server.base() + "/template.html");
        idle();
    }

    /** The creative calls the bridge, as the template's script would. */
    public void bridge(String... urls) throws Exception {
        RhythmVideoAdInternal.WebAppInterface bridge =
                (RhythmVideoAdInternal.WebAppInterface) web().getJavascriptInterface("rnmdBridgeCalls");
        for (String url : urls) {
            bridge.onBridgeCalls(url);
            idle();
        }
    }

    /** Loaded, started and playing, as a creative starts. */
    public RhythmVideoAdInternal play() throws Exception {
        RhythmVideoAdInternal player = load();
        templateLoaded();
        bridge("vpaid://onAdLoaded", "vpaid://onAdStarted", "vpaid://onAdImpression",
                "vpaid://onAdVideoStart", "vpaid://onAdPlaying");
        return player;
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits for the finish event (AdStopped or AdError) and returns it. */
    public RhythmEvent finish() throws Exception {
        waitFor(() -> events.contains(RhythmEvent.AdStopped) || events.contains(RhythmEvent.AdError));
        return events.get(events.size() - 1);
    }

    public void stop() {
        server.stop();
    }
}
