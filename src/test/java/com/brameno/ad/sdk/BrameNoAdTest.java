package com.brameno.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrameNoAdTest {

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
        assertEquals(Arrays.asList(RhythmEvent.AdLoaded, RhythmEvent.AdStarted, RhythmEvent.AdImpression,
                RhythmEvent.AdVideoStart, RhythmEvent.AdVideoFirstQuartile, RhythmEvent.AdVideoMidpoint,
                RhythmEvent.AdVideoThirdQuartile, RhythmEvent.AdVideoComplete, RhythmEvent.AdStopped),
                harness.events);
        for (String path : new String[] {"/ad", "/ad-start", "/ad-firstQuartile", "/ad-midpoint",
                "/ad-thirdQuartile", "/ad-complete"}) {
            assertTrue(path, harness.server.await(path));
        }
        assertNull(harness.ad.videoAdView);
        assertEquals(0, harness.ad.getChildCount());
    }
}
