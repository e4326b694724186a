/*
 * Robolectric tests of what a playing ad does when its creative asks for a click-through or a
 * video. Each test plays an ad through the harness and feeds a bridge URL. It then builds the
 * BrameNoAdActivity the ad started, so the view that activity shows can be inspected. The tests
 * check the events reported, the click tracking that reaches the local server, and that leaving
 * the page or video resumes the ad by evaluating resumeAd() in the ad's web view.
 */
package com.brameno.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.brameno.ad.sdk.view.AdBrowserView;
import com.brameno.ad.sdk.view.VideoAdView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ClickThroughTest {

    private AdHarness harness;

    @After
    public void tearDown() {
        // Runs after every test, so a test that never assigns harness fails here with a
        // NullPointerException.
        harness.stop();
    }

    /** The creative calls the bridge; returns the activity then started by the ad (null if none). */
    private BrameNoAdActivity bridge(String url) throws Exception {
        harness.bridge(url);
        // The shadow pops the next recorded intent. Null means the bridge call started nothing, as
        // when a second click arrives while a landing page is still open.
        Intent next = shadowOf(harness.activity).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so its content view exists
        // before shown() walks it.
        return next == null ? null : Robolectric.buildActivity(BrameNoAdActivity.class, next).setup().get();
    }

    private String click(String path) {
        return "vpaid://onAdClickThru?url=" + Uri.encode(harness.server.base() + path) + "&playerHandles=true";
    }

    private static View shown(BrameNoAdActivity activity) {
        // Walks two levels below the content frame: the first child is a container, and its first
        // child is the view the tests cast to AdBrowserView or VideoAdView.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private boolean resumed() {
        // Only the most recent evaluation is inspected, so callers check right after the close
        // step, before anything else is evaluated.
        return harness.web().getLastEvaluatedJavascript().contains("resumeAd()");
    }

    @Test
    public void landingPageOpensAndCloseResumesTheAd() throws Exception {
        harness = new AdHarness("");
        harness.play();
        BrameNoAdActivity page = bridge(click("/landing"));
        AdBrowserView browser = (AdBrowserView) shown(page);
        assertEquals(harness.server.base() + "/landing", shadowOf(browser.webView).getLastLoadedUrl());
        // containsAll checks presence only, not order or count.
        assertTrue(harness.events.containsAll(Arrays.asList(RhythmEvent.AdClickThru,
                RhythmEvent.AdPaused, RhythmEvent.AdOpenedLandingPage)));
        // The click-tracking request may arrive after bridge returns, so await polls the server's
        // request log for up to five seconds.
        assertTrue(harness.server.await("/ad-click"));

        // View 101 is the control whose click closes the page, as the assertions below show.
        browser.findViewById(101).performClick();
        AdHarness.idle();
        // After closing, the browser no longer holds its WebView.
        assertNull(browser.webView);
        assertTrue(page.isFinishing());
        assertTrue(resumed());
        // AdClosedLandingPage must be the last recorded event.
        assertEquals(RhythmEvent.AdClosedLandingPage, harness.events.get(harness.events.size() - 1));
    }

    @Test
    public void telClickOpensTheDialler() throws Exception {
        harness = new AdHarness("");
        harness.play();
        // tel%3A5551234 decodes to tel:5551234. The dial intent is not built into an activity
        // because it targets the dialler, not BrameNoAdActivity.
        harness.bridge("vpaid://onAdClickThru?url=tel%3A5551234&playerHandles=true");
        Intent dial = shadowOf(harness.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertTrue(harness.events.contains(RhythmEvent.AdOpenedExternalApp));
    }

    @Test
    public void playVideoPlaysTheMediaAndReturnsOnCompletionOrError() throws Exception {
        harness = new AdHarness("");
        harness.play();
        String playVideo = "vpaid://playVideo?url=" + Uri.encode(harness.server.base() + "/video.mp4");
        BrameNoAdActivity player = bridge(playVideo);
        harness.bridge("vpaid://onAdPaused");
        VideoView video = ((VideoAdView) shown(player)).videoView;
        assertEquals(harness.server.base() + "/video.mp4", shadowOf(video).getVideoURIString());
        // The completion listener is called directly with a null player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        AdHarness.idle();
        assertTrue(player.isFinishing());
        assertTrue(resumed());

        // The ad is reported as playing again before the second playVideo, as the doNotTrack test
        // also does before its next click.
        harness.bridge("vpaid://onAdPlaying");
        player = bridge(playVideo);
        // Handled: VideoView then shows no error dialog over the finishing activity.
        assertTrue(shadowOf(((VideoAdView) shown(player)).videoView).getOnErrorListener().onError(null, 1, 0));
        assertTrue(player.isFinishing());
    }

    @Test
    public void historyButtonsFollowTheFinishedPage() throws Exception {
        harness = new AdHarness("");
        harness.play();
        AdBrowserView browser = (AdBrowserView) shown(bridge(click("/a")));
        ShadowWebView web = shadowOf(browser.webView);
        WebViewClient client = web.getWebViewClient();
        // Toolbar 5030's children are read by position: 0 is back, 1 is forward and 3 is the
        // progress view.
        ViewGroup toolbar = browser.findViewById(5030);
        View back = toolbar.getChildAt(0), forward = toolbar.getChildAt(1), progress = toolbar.getChildAt(3);
        web.pushEntryToHistory("a");
        client.onPageStarted(browser.webView, "a", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.pushEntryToHistory("b");
        // History now holds two entries, yet back stays disabled until onPageFinished refreshes
        // the buttons.
        assertFalse(back.isEnabled());
        client.onPageFinished(browser.webView, "b");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        back.performClick();
        // The test calls onPageFinished itself after the back click, so the buttons are refreshed
        // for page "a".
        client.onPageFinished(browser.webView, "a");
        assertEquals("a", browser.webView.getOriginalUrl());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals("b", browser.webView.getOriginalUrl());
    }

    @Test
    public void doNotTrackAndAClickAfterReturning() throws Exception {
        harness = new AdHarness("");
        harness.play();
        BrameNoAdActivity page = bridge(click("/a") + "&doNotTrack=true");
        // A click while the landing page is open opens nothing.
        assertNull(bridge(click("/b") + "&doNotTrack=true"));
        // Pressing back closes the landing page opened by the first click.
        page.onBackPressed();
        assertTrue(resumed());
        harness.bridge("vpaid://onAdPlaying");
        assertEquals(RhythmEvent.AdPlaying, harness.events.get(harness.events.size() - 1));

        page = bridge(click("/c"));
        assertEquals(harness.server.base() + "/c", shadowOf(((AdBrowserView) shown(page)).webView).getLastLoadedUrl());
        assertTrue(harness.server.await("/ad-click"));
        // Exactly one /ad-click request went out: the two doNotTrack clicks sent none, and only
        // the click to /c did.
        assertEquals(1, harness.server.requests.stream().filter(r -> r.endsWith("/ad-click")).count());
    }

    @Test
    public void returningAfterAdResumeTimeoutEndsTheAd() throws Exception {
        // The timeout is given as the string "0.05", meaning 50 ms. The 100 ms sleep below exceeds
        // it, so returning from the page ends the ad instead of resuming it.
        harness = new AdHarness(",\"adResumeTimeoutSeconds\":\"0.05\"");
        harness.play();
        BrameNoAdActivity page = bridge(click("/a"));
        Thread.sleep(100);
        page.onBackPressed();
        assertEquals(RhythmEvent.AdStopped, harness.finish());
    }

    @Test
    public void aClickWithoutUrlOpensABlankLandingPageAsABlankUrlDoes() throws Exception {
        harness = new AdHarness("");
        harness.play();
        BrameNoAdActivity page = bridge("vpaid://onAdClickThru?playerHandles=true");
        // With no url parameter, the browser still opens and loads the empty string.
        assertEquals("", shadowOf(((AdBrowserView) shown(page)).webView).getLastLoadedUrl());
    }
}
