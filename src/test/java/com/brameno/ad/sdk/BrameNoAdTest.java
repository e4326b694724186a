/*
 * Drives BrameNoAd end to end under Robolectric through AdHarness, which serves configs and a VAST
 * from a TestServer and plays the creative's side of the bridge. Each test builds a harness with
 * extra app config members and pushes the ad through load, template load and bridge calls. It then
 * waits for the finish event and checks the listener's events, error codes and the tracking paths
 * the server is expected to receive. tearDown stops the server of the last harness a test created.
 */
package com.brameno.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.ExtraKeys;
import com.brameno.ad.sdk.view.RhythmSkipView;
import com.brameno.ad.sdk.view.RhythmTimerView;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrameNoAdTest {

    /**
     * Assigned by each test, so tearDown can stop whichever harness the test built last.
     */
    private AdHarness harness;

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void inlineAdPlaysFromLoadToFinish() throws Exception {
        harness = new AdHarness("");
        harness.play();
        harness.bridge("vpaid://onAdVideoFirstQuartile", "vpaid://onAdVideoMidpoint",
                "vpaid://onAdVideoThirdQuartile", "vpaid://onAdVideoComplete", "vpaid://onAdStopped");

        assertEquals(RhythmEvent.AdStopped, harness.finish());
        // The list is compared whole, so order and count both matter, and it has no AdPlaying
        // entry even though play bridges onAdPlaying.
        assertEquals(Arrays.asList(RhythmEvent.AdLoaded, RhythmEvent.AdStarted, RhythmEvent.AdImpression,
                RhythmEvent.AdVideoStart, RhythmEvent.AdVideoFirstQuartile, RhythmEvent.AdVideoMidpoint,
                RhythmEvent.AdVideoThirdQuartile, RhythmEvent.AdVideoComplete, RhythmEvent.AdStopped),
                harness.events);
        // /ad is the Impression URL and the rest are Tracking URLs built by AdHarness.vast("ad");
        // each path is expected to reach the server.
        for (String path : new String[] {"/ad", "/ad-start", "/ad-firstQuartile", "/ad-midpoint",
                "/ad-thirdQuartile", "/ad-complete"}) {
            assertTrue(path, harness.server.await(path));
        }
        // After AdStopped, the player is released and nothing is left in the BrameNoAd layout.
        assertNull(harness.ad.videoAdView);
        assertEquals(0, harness.ad.getChildCount());
    }

    /**
     * Appended to the app config: a visible 50x20 px skip page, back button presses allowed, and a
     * one-second skip delay that the skip tests wait out.
     */
    static final String SKIP = ",\"skipButtonVisible\":\"true\",\"skipButtonUrl\":\"{base}/skip.html\","
            + "\"skipButtonSize\":{\"width\":\"50px\",\"height\":\"20px\"},\"allowDeviceBackButtonPress\":\"true\","
            + "\"skipButtonDelaySeconds\":\"1\"";

    @Test
    public void fullScreenAdPlaysInBrameNoAdActivityAndTheBackButtonSkipsOnceTheSkipDelayHasPassed() throws Exception {
        // With fullscreen set, load starts an activity instead of adding the player to the
        // BrameNoAd view.
        harness = new AdHarness(",\"fullscreen\":\"true\"" + SKIP);
        harness.ad.load(harness.masterUrl, harness.appValues);
        AdHarness.waitFor(() -> shadowOf(harness.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(harness.activity).getNextStartedActivity();
        // getIntExtra returns the default 0 when the extra is missing, so this also proves the
        // extra was set.
        assertEquals(1, intent.getIntExtra("activityType", 0));
        // Robolectric does not launch the started activity itself, so the test builds it from the
        // captured intent.
        BrameNoAdActivity screen = Robolectric.buildActivity(BrameNoAdActivity.class, intent).setup().get();
        AdHarness.waitFor(() -> harness.ad.videoAdView.webView != null);
        // The player shows in the full-screen activity, so the inline BrameNoAd stays empty.
        assertEquals(0, harness.ad.getChildCount());
        harness.templateLoaded();
        harness.bridge("vpaid://onAdLoaded", "vpaid://onAdStarted", "vpaid://onAdVideoStart", "vpaid://onAdPlaying");
        RelativeLayout skip = harness.ad.videoAdView.skipContainer;
        // Still inside the one-second skip delay, so the button is hidden and this back press must
        // not skip.
        assertEquals(View.GONE, skip.getVisibility());
        screen.onBackPressed();
        AdHarness.idle();
        assertFalse(harness.events.contains(RhythmEvent.AdSkipped));

        // Polls for up to ten seconds while the real delay elapses; only the back press after this
        // skips.
        AdHarness.waitFor(() -> skip.getVisibility() == View.VISIBLE);
        screen.onBackPressed();

        assertEquals(RhythmEvent.AdStopped, harness.finish());
        assertTrue(harness.events.containsAll(Arrays.asList(RhythmEvent.DeviceBackButtonPressed, RhythmEvent.AdSkipped)));
        assertTrue(harness.server.await("/ad-skip"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSkipPageSkipsTheAdOnceTheSkipDelayHasPassed() throws Exception {
        harness = new AdHarness(SKIP);
        RhythmVideoAdInternal player = harness.play();
        // Waits out the one-second delay before the skip page's click is sent.
        AdHarness.waitFor(() -> player.skipContainer.getVisibility() == View.VISIBLE);
        // The skip page is a WebView found by its tag inside the skip view; its bridge is called
        // directly, as its script would.
        WebView skipPage = player.skipView.findViewWithTag(ExtraKeys.skipWebViewKey);
        assertTrue(shadowOf(skipPage).getLastLoadedUrl().endsWith("/skip.html"));

        ((RhythmSkipView.WebSkipInterface) shadowOf(skipPage).getJavascriptInterface("rnmdBridgeCalls"))
                .onBridgeCalls("sdk://clickSkip?skipped=true");

        assertEquals(RhythmEvent.AdStopped, harness.finish());
        assertTrue(harness.events.contains(RhythmEvent.AdSkipped));
        assertTrue(harness.server.await("/ad-skip"));
    }

    @Test
    public void pausedAdResumesAndEndsPastTheResumeTimeout() throws Exception {
        // A resume timeout of 0.3 seconds, which the 400 ms sleep below outlasts.
        harness = new AdHarness(",\"adResumeTimeoutSeconds\":\"0.3\"");
        RhythmVideoAdInternal player = harness.play();
        // This first pause is answered by playing inside the timeout, and both steps are tracked
        // as pause and resume.
        harness.bridge("vpaid://onAdPaused", "vpaid://onAdPlaying");
        assertTrue(harness.events.containsAll(Arrays.asList(RhythmEvent.AdPaused, RhythmEvent.AdPlaying)));
        assertTrue(harness.server.await("/ad-pause"));
        assertTrue(harness.server.await("/ad-resume"));

        harness.bridge("vpaid://onAdPaused");
        Thread.sleep(400);
        // Resuming after the timeout has passed must end the ad with AdStopped instead of
        // continuing.
        player.resumeAd();

        assertEquals(RhythmEvent.AdStopped, harness.finish());
    }

    @Test
    public void eachTimeoutEndsInAdErrorWithItsCode() throws Exception {
        // Each row names one timeout set to 0.2 seconds and the errorCode it must produce; the
        // other timeouts stay at 30 seconds from AdHarness.
        String[][] cases = {
            {"vpaidTimeoutSeconds", "VPAID_TEMPLATE_TIMEOUT_ERROR"},
            {"adLoadedTimeoutSeconds", "AD_LOADED_TIMEOUT_ERROR"},
            {"startAdTimeoutSeconds", "START_AD_TIMEOUT_ERROR"},
            {"heartbeatTimeoutSeconds", "AD_ERROR"},
        };
        // Row i advances the ad one step further than row i-1: i=0 never reports the template
        // loaded, i=1 never sends onAdLoaded, i=2 never starts, and i=3 plays but sends nothing
        // more, so the heartbeat timeout ends it with AD_ERROR.
        for (int i = 0; i < cases.length; i++) {
            harness = new AdHarness(",\"" + cases[i][0] + "\":\"0.2\"");
            harness.load();
            if (i > 0) {
                harness.templateLoaded();
            }
            if (i > 1) {
                harness.bridge("vpaid://onAdLoaded");
            }
            if (i > 2) {
                harness.bridge("vpaid://onAdStarted", "vpaid://onAdPlaying");
            }
            assertEquals(cases[i][1], RhythmEvent.AdError, harness.finish());
            // The code is read from the params of the last event, which is the AdError that finish
            // just returned.
            assertEquals(cases[i][1], harness.params.get(harness.params.size() - 1).get("errorCode"));
            // Each row gets its own harness and server, so this one is stopped before the next row
            // builds another.
            harness.stop();
        }
    }

    @Test
    public void cancelBeforeTheAdShowsEndsInNoAd() throws Exception {
        harness = new AdHarness("");
        harness.ad.load(harness.masterUrl, harness.appValues);
        // Cancelling before any bridge call makes AdError with NO_AD the first listener event,
        // which is why params.get(0) is read.
        harness.ad.cancel();

        assertEquals(RhythmEvent.AdError, harness.finish());
        assertEquals("NO_AD", harness.params.get(0).get("errorCode"));
        assertNull(harness.ad.videoAdView);
    }

    @Test
    public void noAdTriesTheNextCampaignUntilNoneIsLeft() throws Exception {
        // Two campaigns in order: c1 serves a VAST with no Ad, and c2 serves the full inline VAST.
        harness = new AdHarness(",\"adMediation\":{\"preroll\":[{\"name\":\"c1\",\"url\":\"{base}/empty.xml\",\"headers\":{}},"
                + "{\"name\":\"c2\",\"url\":\"{base}/vast.xml\",\"headers\":{}}]}");
        harness.server.serve("/empty.xml", "<VAST version=\"3.0\"></VAST>");
        harness.load();
        // Confirms the first campaign's empty VAST was requested.
        assertTrue(harness.server.await("/empty.xml"));
        harness.templateLoaded();

        // The creative reports NO_AD after loading, so the ad must end in AdError with that code
        // and never reach AdStarted.
        harness.bridge("vpaid://onAdLoaded", "vpaid://onAdError?errorCode=NO_AD");

        assertEquals(RhythmEvent.AdError, harness.finish());
        assertEquals("NO_AD", harness.params.get(harness.params.size() - 1).get("errorCode"));
        assertFalse(harness.events.contains(RhythmEvent.AdStarted));
    }

    @Test
    public void theTimerPageIsCreatedStartedAndUpdated() throws Exception {
        harness = new AdHarness(",\"countDownTimerVisible\":\"true\",\"countDownTimerUrl\":\"{base}/timer.html\","
                + "\"countDownTimerSize\":{\"width\":\"50px\",\"height\":\"20px\"}");
        RhythmVideoAdInternal player = harness.load();
        WebView timerPage = player.timerView.findViewWithTag(ExtraKeys.timerWebViewKey);
        assertTrue(shadowOf(timerPage).getLastLoadedUrl().endsWith("/timer.html"));
        shadowOf(timerPage).getWebViewClient().onPageFinished(timerPage, harness.server.base() + "/timer.html");
        AdHarness.idle();
        // 30 matches the VAST Duration 00:00:30 from AdHarness.vast, and the call is sent once the
        // timer page finishes loading.
        assertEquals("javascript:net.rnmd.createTimer(30, true)", shadowOf(timerPage).getLastLoadedUrl());
        ((RhythmTimerView.WebTimerInterface) shadowOf(timerPage).getJavascriptInterface("rnmdBridgeCalls"))
                .onBridgeCalls("sdk://createTimer?return=true");
        // The timer page's createTimer reply is sent before the template load, as its script would
        // answer.
        harness.templateLoaded();

        harness.bridge("vpaid://onAdLoaded", "vpaid://onAdStarted", "vpaid://onAdVideoStart");
        // onAdVideoStart is what starts the timer on the timer page.
        assertEquals("javascript:net.rnmd.startTimer()", shadowOf(timerPage).getLastLoadedUrl());
        ((RhythmVideoAdInternal.WebAppInterface) harness.web().getJavascriptInterface("rnmdBridgeCalls"))
                .getAdRemainingTime("12");
        AdHarness.idle();
        // The remaining time the creative reports through getAdRemainingTime is passed on to the
        // timer page.
        assertEquals("javascript:net.rnmd.updateRemainingTime(12)", shadowOf(timerPage).getLastLoadedUrl());
    }
}
