package com.brameno.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brameno.ad.sdk.util.DeviceUtils;
import com.brameno.ad.sdk.util.ExtraKeys;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DisplayAdTest {

    private AdHarness harness;
    /**
     * The ad view returned by load(); tests use its webView and skipView fields and move it
     * between parents.
     */
    private RhythmVideoAdInternal player;

    @After
    public void tearDown() {
        harness.stop();
    }

    /** Plays a display creative up to its page finishing; returns the scripts evaluated then. */
    private List<String> display(String config) throws Exception {
        harness = new AdHarness(config);
        player = harness.load();
        harness.templateLoaded();
        harness.bridge("vpaid://onAdLoaded?adType=display");
        // Once the ad is reported as display, the last script evaluated asks the creative for its
        // display data.
        assertEquals("javascript:net.rnmd.vpaid.getDisplayAdData();", harness.web().getLastEvaluatedJavascript());
        String base = harness.server.base();
        // The data gives the creative URL, a close-tracking URL, scripts to run on load and on
        // display, and two tracking entries that tie mraid close and expand bridge calls to server
        // paths.
        String data = "{\"url\":\"" + base + "/creative.html\",\"html\":\"\",\"close\":[\"" + base + "/display-close\"],"
                + "\"javascriptOnLoad\":\"onLoad();\",\"javascriptOnDisplay\":\"onDisplay();\",\"trackingEvents\":["
                + "{\"always\":\"false\",\"bridgeScheme\":\"mraid\",\"bridgeAuthority\":\"close\",\"url\":[\"" + base + "/t-close\"]},"
                + "{\"always\":\"false\",\"bridgeScheme\":\"mraid\",\"bridgeAuthority\":\"expand\",\"url\":[\"" + base + "/t-expand\"]}]}";
        // The data is fed before onAdStarted and again after it; the loaded-URL assertion follows
        // the second delivery.
        dataIn(data);
        harness.bridge("vpaid://onAdStarted");
        dataIn(data);
        assertEquals(base + "/creative.html", harness.web().getLastLoadedUrl());
        return pageFinished(base + "/creative.html");
    }

    /**
     * The page finishes on the web view's thread, so each script is posted to the main looper: run
     * it task by task and return the scripts evaluated in the ad's web view, in order.
     */
    private List<String> pageFinished(String url) throws Exception {
        WebView view = player.webView;
        // onPageFinished runs on its own thread and is joined. Whatever it posts to the main
        // looper therefore waits in the queue until the loop below runs it.
        Thread thread = new Thread(() -> shadowOf(view).getWebViewClient().onPageFinished(view, url));
        thread.start();
        thread.join();
        List<String> scripts = new ArrayList<>();
        String last = harness.web().getLastEvaluatedJavascript();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            ShadowLooper.runMainLooperOneTask();
            // Compared by reference, so any newly stored String counts as a new script.
            if (harness.web().getLastEvaluatedJavascript() != last) {
                last = harness.web().getLastEvaluatedJavascript();
                // The prefix is dropped, so "javascript:onLoad();" is recorded as "onLoad();".
                scripts.add(last.substring("javascript:".length()));
            }
        }
        return scripts;
    }

    /**
     * Calls the object registered as "rnmdBridgeCalls" as the page itself would, then idles so the
     * posted work runs.
     */
    private void dataIn(String json) throws Exception {
        ((RhythmVideoAdInternal.WebAppInterface) harness.web().getJavascriptInterface("rnmdBridgeCalls"))
                .getDisplayAdData(json);
        AdHarness.idle();
    }

    /**
     * Depth-first, in child order: returns the first WebView found, or null. The instanceof check
     * in the loop condition skips the loop for views that are not groups.
     */
    private static WebView webIn(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webIn(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    @Test
    public void displayAdLoadsItsCreativeSetsUpMraidAndTracksBridgeCalls() throws Exception {
        List<String> scripts = display(",\"closeDisplayButtonVisible\":\"true\","
                + "\"closeDisplayButtonSize\":{\"width\":\"30px\",\"height\":\"30px\"},\"closeDisplayButtonUrl\":\"{base}/close.html\"");
        // Five scripts follow the page finish: the third sets the mraid properties, then come the
        // data's onLoad and onDisplay scripts, in that order.
        assertEquals(5, scripts.size());
        assertTrue(scripts.get(2), scripts.get(2).startsWith(
                "mraid.internal.setProperties({ready:true,viewable:true,placementType:'inline',state:'default',"));
        assertEquals(Arrays.asList("onLoad();", "onDisplay();"), scripts.subList(3, 5));
        // The close button's own WebView is found inside skipView by its tag.
        assertEquals(harness.server.base() + "/close.html", shadowOf(
                (WebView) player.skipView.findViewWithTag(ExtraKeys.skipWebViewKey)).getLastLoadedUrl());

        // On a display ad, an mraid close ends the ad, and finish() reports AdStopped.
        harness.bridge("mraid://close");
        assertEquals(RhythmEvent.AdStopped, harness.finish());
        assertEquals(Arrays.asList(RhythmEvent.AdLoaded, RhythmEvent.AdStarted, RhythmEvent.AdImpression,
                RhythmEvent.AdClosed, RhythmEvent.AdStopped), harness.events);
        // Both the tracking entry for the close bridge call and the data's close URL are
        // requested.
        assertTrue(harness.server.await("/t-close"));
        assertTrue(harness.server.await("/display-close"));
    }

    @Test
    public void expandThenCloseRestoresTheAdToItsSlot() throws Exception {
        display("");
        // A second view in the slot lets the test check that the player returns to index 0, not
        // merely into the slot.
        harness.ad.addView(new View(harness.activity));
        harness.bridge("mraid://expand");
        ViewGroup content = harness.activity.findViewById(android.R.id.content);
        // Expanded, the player is taken out of the slot into a container on the activity's content
        // frame.
        assertSame(content, player.getParent().getParent());
        // The slot's first child is now a view with id 5000 in place of the player.
        assertEquals(5000, harness.ad.getChildAt(0).getId());
        assertEquals(content.getWidth(), player.getChildAt(0).getLayoutParams().width);
        assertTrue(harness.web().getLastEvaluatedJavascript().contains("{state: 'expanded',"));

        harness.bridge("mraid://close");
        assertSame(harness.ad, player.getParent());
        assertEquals(0, harness.ad.indexOfChild(player));
        // Two children after the close means the id-5000 view was removed again.
        assertEquals(2, harness.ad.getChildCount());
        assertTrue(harness.web().getLastEvaluatedJavascript().contains("{state: 'default',"));
        // Indices 3 and 4 follow AdLoaded, AdStarted and AdImpression.
        assertEquals(Arrays.asList(RhythmEvent.AdExpanded, RhythmEvent.AdUnExpanded), harness.events.subList(3, 5));
    }

    @Test
    public void resizeAndExpandAreFittedAndTwoPartExpandCollapsesToTheCreative() throws Exception {
        display("");
        // The content here is 320 wide, as the fitted expand below shows. An x of 250 would put
        // the right edge at 450, so x becomes 320−200=120; the y of −500 becomes 0.
        harness.bridge("mraid://resize?width=200&height=100&offsetX=250&offsetY=-500");
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) ((View) player.getParent()).getLayoutParams();
        assertEquals(Arrays.asList(200, 100, 120, 0), Arrays.asList(frame.width, frame.height, frame.leftMargin, frame.topMargin));
        assertTrue(harness.web().getLastEvaluatedJavascript().contains("{state: 'resized',currentX: 120,currentY:0,"));
        harness.bridge("mraid://close");

        harness.bridge("mraid://expand?width=640&height=200&x=10&y=100");
        FrameLayout.LayoutParams fitted = (FrameLayout.LayoutParams) player.getChildAt(0).getLayoutParams();
        // A width of 640 does not fit in 320, so the box keeps its 640:200 ratio and is halved to
        // 320×100.
        assertEquals(Arrays.asList(320, 100, 0, 44), Arrays.asList(fitted.width, fitted.height, fitted.leftMargin, fitted.topMargin));
        harness.bridge("mraid://close");

        String part2 = harness.server.base() + "/part2.html";
        // An expand with a URL shows a second WebView loading that page; closing puts the ad's own
        // WebView back in the overlay.
        harness.bridge("mraid://expand?URL=" + part2);
        ViewGroup overlay = (ViewGroup) ((ViewGroup) player.getChildAt(0)).getChildAt(0);
        WebView shown = webIn(overlay);
        assertTrue(shown != player.webView);
        assertEquals(part2, shadowOf(shown).getLastLoadedUrl());
        harness.bridge("mraid://close");
        assertSame(player.webView, webIn(overlay));
        assertSame(harness.ad, player.getParent());
        // Three expand and close pairs, one for each of the resize, expand and two-part calls.
        assertEquals(Arrays.asList(RhythmEvent.AdExpanded, RhythmEvent.AdUnExpanded, RhythmEvent.AdExpanded,
                RhythmEvent.AdUnExpanded, RhythmEvent.AdExpanded, RhythmEvent.AdUnExpanded), harness.events.subList(3, 9));
    }

    @Test
    public void forcedOrientationNeedsTheHostToHandleOrientationAndScreenSizeChanges() throws Exception {
        display("");
        harness.bridge("mraid://expand");
        ActivityInfo info = DeviceUtils.getActivityInfo(harness.activity);
        // Only the last value declares both orientation and screen-size changes; the test expects
        // landscape to be forced only then.
        int[] changes = {0, ActivityInfo.CONFIG_ORIENTATION, ActivityInfo.CONFIG_SCREEN_SIZE,
            ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE};
        for (int i = 0; i < changes.length; i++) {
            info.configChanges = changes[i];
            // The changed info is stored in the shadow package manager, so the next lookup sees
            // the new configChanges.
            shadowOf(harness.activity.getPackageManager()).addOrUpdateActivity(info);
            harness.bridge("mraid://setOrientationProperties?allowOrientationChange=true&forceOrientation=landscape");
            assertEquals(i < 3 ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    harness.activity.getRequestedOrientation());
        }
        harness.bridge("mraid://close");
        // Closing the expanded ad puts the requested orientation back to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, harness.activity.getRequestedOrientation());
    }
}
