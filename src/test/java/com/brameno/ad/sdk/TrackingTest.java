/*
 * Robolectric tests of the tracking requests an ad sends. The config supplies header rules for
 * VAST tracking URLs, app tracking zones with send intervals, an iframe delegate page and URL
 * mappings. Each test plays an ad and sends bridge events. The local server's request log and
 * recorded headers then show which URLs went out and with which headers.
 */
package com.brameno.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brameno.ad.sdk.remote.AdRequester;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private AdHarness harness;

    @After
    public void tearDown() {
        harness.stop();
    }

    private String header(String request, String name) throws Exception {
        // Waits until the exact path-plus-query string is recorded. It returns the header's first
        // value, or null when the request lacks that header.
        AdHarness.waitFor(() -> harness.server.requestHeaders.containsKey(request));
        List<String> values = harness.server.requestHeaders.get(request).get(name);
        return values == null ? null : values.get(0);
    }

    /**
     * Builds a zone as JSON text. The caller passes event already quoted, and every zone asks for
     * header X-Z set to "[placement]", which the tests expect to arrive as "home".
     */
    private static String zone(String name, String url, String type, String interval, String event) {
        return "{\"name\":\"" + name + "\",\"url\":\"{base}/" + url + "\",\"type\":\"" + type
                + "\",\"timeIntervalSec\":\"" + interval + "\",\"event\":[" + event + "],\"headers\":{\"X-Z\":\"[placement]\"}}";
    }

    @Test
    public void vastEventUrlsOfEveryWrapperLevelCarryTheirHostGroupHeaders() throws Exception {
        // The doubled escapes become \\. in the JSON and \. in the host pattern, so each dot
        // matches a literal dot.
        harness = new AdHarness(",\"vastTrackingHeaders\":{\"start\":[{\"host\":\"127\\\\.0\\\\.0\\\\.1\","
                + "\"headers\":{\"X-T\":\"[placement]\"}}]}");
        // A wrapper whose own start tracking is /w-start, pointing on to /inline.xml.
        harness.server.serve("/vast.xml", "<VAST version=\"3.0\"><Ad><Wrapper><Impression>{base}/w</Impression>"
                + "<VASTAdTagURI>{base}/inline.xml</VASTAdTagURI><Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">{base}/w-start</Tracking></TrackingEvents></Linear></Creative>"
                + "</Creatives></Wrapper></Ad></VAST>");
        harness.server.serve("/inline.xml", AdHarness.vast("ad"));
        harness.play();

        assertEquals("home", header("/w-start", "X-T"));
        assertEquals("home", header("/ad-start", "X-T"));
        // The header rule is keyed to the start event, so the /ad request is sent without X-T.
        assertNull(header("/ad", "X-T"));
    }

    @Test
    public void trackingSentAfterTheAdsFinishHasClearedTheConfigStillGoesOut() throws Exception {
        harness = new AdHarness("");
        harness.play();
        harness.bridge("vpaid://onAdStopped");
        harness.finish();

        // The request is sent with an empty header map after the ad has finished; it must still
        // reach the server.
        new AdRequester().sendTrackingUrl(harness.server.base() + "/late", new HashMap<String, String>(), null, null);

        assertTrue(harness.server.await("/late"));
    }

    @Test
    public void configZonesFireAsTheirIntervalAllows() throws Exception {
        String event = "\"AdRemainingTimeChange\"";
        // Zone "second" may send once per second, "each" on every event and "never" by its "never"
        // rule. [eventName] and [vpaidEventParameters] are filled from the event.
        harness = new AdHarness(",\"appTracking\":[" + zone("second", "second?e=[eventName]&q=[vpaidEventParameters]",
                "image", "1", event) + "," + zone("each", "each", "image", "always", event) + ","
                + zone("never", "never", "image", "never", event) + "]");
        harness.play();
        harness.bridge("vpaid://onAdRemainingTimeChange?t=9", "vpaid://onAdRemainingTimeChange?t=8");
        Thread.sleep(1100);
        // t=9 sends to /second, t=8 in the same second does not, and t=7 after 1.1 s sends again.
        // The parameters arrive encoded, as q=t%3D9.
        harness.bridge("vpaid://onAdRemainingTimeChange?t=7");

        AdHarness.waitFor(() -> Collections.frequency(harness.server.requests, "/each") == 3);
        assertEquals("home", header("/second?e=AdRemainingTimeChange&q=t%3D9", "X-Z"));
        assertTrue(harness.server.await("/second?e=AdRemainingTimeChange&q=t%3D7"));
        assertEquals(2, harness.server.requests.stream().filter(r -> r.startsWith("/second")).count());
        // Even the "never" zone shows exactly one request.
        assertEquals(1, Collections.frequency(harness.server.requests, "/never"));
    }

    @Test
    public void iframeZoneIsInjectedIntoTheDelegatePageOnceItHasLoaded() throws Exception {
        harness = new AdHarness(",\"iframeTrackingDelegateUrl\":\"{base}/delegate.html\",\"appTracking\":["
                + zone("frame", "frame?e=[eventName]", "iframe", "always", "\"AdImpression\",\"AdStopped\"") + "]");
        harness.play();

        WebView delegate = harness.ad.tracker.webView;
        String page = harness.server.base() + "/delegate.html";
        // The delegate page is loaded first; nothing is injected until it finishes.
        assertEquals(page, shadowOf(delegate).getLastLoadedUrl());
        // Finishing about:blank injects nothing; only the delegate URL finishing does.
        shadowOf(delegate).getWebViewClient().onPageFinished(delegate, "about:blank");
        assertEquals(page, shadowOf(delegate).getLastLoadedUrl());
        shadowOf(delegate).getWebViewClient().onPageFinished(delegate, page);
        assertEquals("javascript:net.rnmd.startEventTracker('" + harness.server.base() + "/frame?e=AdImpression')",
                shadowOf(delegate).getLastLoadedUrl());

        // the ad's end clears the settings; the zone of its last event is still injected
        harness.bridge("vpaid://onAdStopped");
        harness.finish();
        // After the ad's end the delegate page is loaded again, and its finish injects the
        // AdStopped zone.
        assertEquals(page, shadowOf(delegate).getLastLoadedUrl());
        shadowOf(delegate).getWebViewClient().onPageFinished(delegate, page);
        assertEquals("javascript:net.rnmd.startEventTracker('" + harness.server.base() + "/frame?e=AdStopped')",
                shadowOf(delegate).getLastLoadedUrl());
    }

    @Test
    public void fireTrackingUrlSendsItsUrlAndExtensionCallsReportTheirNames() throws Exception {
        String names = "\"AdExtFireTrackingUrl\",\"AdExtVibrate\",\"AdExtCountDownTimerVisible\",\"AdExtMapURLRequest\","
                + "\"AdExtUnMapURLRequest\",\"AdRemainingTimeChange\",\"AdDurationChange\",\"AdSkippableStateChange\"";
        // Header group "custom" matches the trackingKey passed with the fire-tracking call below.
        harness = new AdHarness(",\"vastTrackingHeaders\":{\"custom\":[{\"host\":\"127\\\\.0\\\\.0\\\\.1\","
                + "\"headers\":{\"X-K\":\"k\"}}]},\"appTracking\":[" + zone("z", "z/[eventName]", "image", "always", names) + "]");
        harness.play();
        harness.bridge("vpaid://onAdExtFireTrackingUrl?trackingKey=custom&url="
                + Uri.encode(harness.server.base() + "/fired"), "vpaid://onAdExtVibrate?dur=0.1",
                "vpaid://onAdExtCountDownTimerVisible?visibility=false", "vpaid://onAdExtMapURLRequest?keys=none",
                "vpaid://onAdExtUnMapURLRequest?keys=none", "vpaid://onAdRemainingTimeChange?remaining=9",
                "vpaid://onAdDurationChange?duration=30", "vpaid://onAdSkippableStateChange?skippable=true");

        assertEquals("k", header("/fired", "X-K"));
        // Every listed event reaches its own /z/<name> request with X-Z, so each is reported under
        // its name.
        for (String name : names.replace("\"", "").split(",")) {
            assertEquals("home", header("/z/" + name, "X-Z"));
        }
    }

    @Test
    public void mappedUrlRequestIsAnsweredFromTheMappedUrlUntilUnmapped() throws Exception {
        // Key vid maps requests matching "remote.mp4" to the served /local.mp4.
        harness = new AdHarness(",\"mapUrlRequests\":{\"vid\":[\"remote.mp4\",\"{base}/local.mp4\"]}");
        harness.server.serve("/local.mp4", "LOCAL");
        harness.play();
        WebView view = harness.ad.videoAdView.webView;
        WebViewClient client = harness.web().getWebViewClient();
        WebResourceRequest request = new WebResourceRequest() {
            // The path prefix and query around remote.mp4 still match once the key is mapped.
            public Uri getUrl() { return Uri.parse(harness.server.base() + "/media/remote.mp4?x=1"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };

        assertNull(client.shouldInterceptRequest(view, request));
        harness.bridge("vpaid://onAdExtMapURLRequest?keys=vid");
        // Scanner.next reads the first token of the body served for /local.mp4.
        assertEquals("LOCAL", new Scanner(client.shouldInterceptRequest(view, request).getData()).next());
        harness.bridge("vpaid://onAdExtUnMapURLRequest?keys=vid");
        // After unmapping, the request is again left to the WebView, so null is returned.
        assertNull(client.shouldInterceptRequest(view, request));
    }
}
