/*
 * Drives the ad request task end to end against VAST documents served by a local test server, with
 * every result arriving through one listener that puts it on a queue. Each test serves XML, builds
 * an AdRequester with the fields an app sets, submits a RemoteRequestTask to the background
 * executor and waits for the callback, then checks the parsed VideoSession or the AdError. Static
 * AdSettings are reset before each test, and the teardown fails any test that got a second
 * callback. The wrapper test loads its campaigns through ConfigLoadTest.load, so the config path
 * and the request path run together there.
 */
package com.brameno.ad.sdk.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brameno.ad.sdk.TestServer;
import com.brameno.ad.sdk.config.ConfigRecord;
import com.brameno.ad.sdk.media.MediaResponse;
import com.brameno.ad.sdk.media.VideoSession;
import com.brameno.ad.sdk.remote.AdCallback;
import com.brameno.ad.sdk.remote.AdRequester;
import com.brameno.ad.sdk.remote.RemoteRequestTask;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdError;
import com.brameno.ad.sdk.util.BackgroundExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad request job, driven as the app's start class drives it, against VAST files served here. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    private TestServer server;
    /**
     * Base URL of the server, set in setUp; every served path and every expected tracking URL is
     * built on it.
     */
    private String b;
    /**
     * Holds both MediaResponse and AdError results, so a test casts or compares whatever arrives
     * first.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final AdCallback listener = new AdCallback() {
        @Override
        public void onAdLoaded(MediaResponse response) {
            results.add(response);
        }

        @Override
        public void onAdError(AdError e) {
            results.add(e);
        }
    };

    /**
     * Builds a one-ad inline VAST with impression, start, complete and click-through URLs under
     * {base}/name, and a pause Tracking with no URL; the tests expect "00:00:30" as 30000 ms and
     * an empty pause list.
     */
    static String inline(String name, String duration) {
        return "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><Impression><![CDATA[{base}/" + name + "]]></Impression>"
                + "<Creatives><Creative><Linear><Duration>" + duration + "</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">{base}/" + name + "-start</Tracking><Tracking event=\"pause\"/>"
                + "<Tracking event=\"complete\">{base}/" + name + "-complete</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>{base}/" + name + "-click</ClickThrough></VideoClicks>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /**
     * When next is null no VASTAdTagURI is written, which gives the dead-end wrapper the error
     * test needs.
     */
    static String wrapper(String name, String next) {
        return "<VAST version=\"3.0\"><Ad><Wrapper><Impression>{base}/" + name + "</Impression>"
                + (next == null ? "" : "<VASTAdTagURI>{base}/" + next + "</VASTAdTagURI>")
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\">{base}/" + name
                + "-start</Tracking></TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
    }

    /** A new requester for a campaign, with the fields the app's start class sets. */
    private AdRequester requester(ConfigRecord campaign) {
        AdRequester requester = new AdRequester();
        requester.listener = listener;
        requester.mediationConfig = campaign;
        requester.context = RuntimeEnvironment.getApplication();
        return requester;
    }

    private Object request(AdRequester requester, String url) throws Exception {
        // The same listener goes to both the requester and the task; the callback comes on another
        // thread, so the poll waits up to 10 seconds for it.
        BackgroundExecutor.instance.submit(new RemoteRequestTask(requester, url, listener));
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no ad callback", result);
        return result;
    }

    private Object request(String path) throws Exception {
        // A throwaway campaign with key "c", the full ad URL as value and an empty header map.
        ConfigRecord campaign = new ConfigRecord();
        campaign.key = "c";
        campaign.value = b + path;
        campaign.params = new HashMap<>();
        return request(requester(campaign), campaign.value);
    }

    @Before
    public void setUp() throws Exception {
        AdSettings.reset();
        // Wrapper levels and timeout start at 0; tests that follow wrappers raise the level
        // themselves or load it from a config.
        AdSettings.wrapperLevels = 0;
        AdSettings.adRequestTimeout = 0;
        server = new TestServer();
        b = server.base();
    }

    @After
    public void tearDown() throws Exception {
        // A request that called the listener twice leaves a second object in the queue and fails
        // here.
        assertNull("extra callback", results.poll(100, TimeUnit.MILLISECONDS));
        server.stop();
    }

    @Test
    public void inlineAdGivesItsSessionAndASecondRequestStartsFresh() throws Exception {
        server.serve("/a.xml", inline("a", "00:00:30"));
        // a companion Creative before the linear one
        server.serve("/b.xml", inline("b", "00:00:10").replace("<Creatives>", "<Creatives><Creative><CompanionAds/></Creative>"));
        ConfigRecord campaign = new ConfigRecord();
        campaign.params = new HashMap<>();
        // One requester is reused, so the second request's single start URL shows nothing is
        // carried over from the first.
        AdRequester requester = requester(campaign);

        MediaResponse first = (MediaResponse) request(requester, b + "/a.xml");
        assertFalse(first.noAd);
        assertEquals(1, first.mediaList.size());
        VideoSession session = (VideoSession) first.getCurrentMedia();
        assertEquals(30000, session.duration);
        assertEquals("[" + b + "/a]", session.getUrlsForEvent("Impression").toString());
        assertEquals("[" + b + "/a-start]", session.getUrlsForEvent("start").toString());
        assertEquals("[" + b + "/a-complete]", session.getUrlsForEvent("complete").toString());
        assertEquals("[]", session.getUrlsForEvent("pause").toString());
        // Click-through URLs are keyed first by VideoSession.clickThroughKey, then by the index
        // string "0".
        assertEquals("[" + b + "/a-click]", session.clickUrls.get(VideoSession.clickThroughKey).get("0").toString());

        MediaResponse second = (MediaResponse) request(requester, b + "/b.xml");
        assertEquals(1, second.mediaList.size());
        session = (VideoSession) second.getCurrentMedia();
        assertEquals(10000, session.duration);
        assertEquals("[" + b + "/b-start]", session.getUrlsForEvent("start").toString());
    }

    @Test
    public void wrappersAreFollowedUpToTheConfiguredWrapperLevels() throws Exception {
        // Sets wrapperLevels to 1 and the timeout to 2 seconds; campaign "one" starts at w1.xml
        // and campaign "two" at w2.xml, one wrapper further out.
        String app = server.serve("/app.json", "{\"configFormatVersion\":\"1.0\",\"wrapperLevels\":\"1\","
                + "\"adRequestTimeoutSeconds\":\"2\",\"adMediationTypes\":{\"preroll\":{\"placement\":[\"home\"],\"defaults\":{}}},"
                + "\"adMediation\":{\"preroll\":[{\"name\":\"one\",\"url\":\"{base}/w1.xml\",\"headers\":{}},"
                + "{\"name\":\"two\",\"url\":\"{base}/w2.xml\",\"headers\":{}}]}}");
        server.serve("/master.json", ConfigLoadTest.MASTER);
        server.serve("/w2.xml", wrapper("w2", "w1.xml"));
        server.serve("/w1.xml", wrapper("w1", "inline.xml"));
        server.serve("/inline.xml", inline("in", "00:01:05"));
        HashMap<String, String> appValues = new HashMap<>();
        appValues.put("placement", "home");
        assertNull(ConfigLoadTest.load(b + "/master.json", appValues));
        // The timeout is stored in milliseconds: "2" seconds becomes 2000.
        assertEquals(2000, AdSettings.adRequestTimeout, 0);

        ConfigRecord one = AdSettings.getCampaigns().get(0);
        VideoSession session = (VideoSession) ((MediaResponse) request(requester(one), one.value)).getCurrentMedia();
        assertEquals(65000, session.duration);
        // URLs from the wrapper and the inline ad are merged in chain order, wrapper first;
        // "00:01:05" gives 65000 ms.
        assertEquals("[" + b + "/w1, " + b + "/in]", session.getUrlsForEvent("Impression").toString());
        assertEquals("[" + b + "/w1-start, " + b + "/in-start]", session.getUrlsForEvent("start").toString());

        // one wrapper more than wrapperLevels: the chain stops before the inline ad
        ConfigRecord two = AdSettings.getCampaigns().get(1);
        // Stopping at the level limit still yields a MediaResponse, not an AdError.
        assertTrue(request(requester(two), two.value) instanceof MediaResponse);
        // inline.xml was fetched once in all, by campaign one, while w1.xml was fetched by both
        // campaigns, so the second chain ended at w1.
        assertEquals(1, Collections.frequency(server.requests, "/inline.xml"));
        assertEquals(2, Collections.frequency(server.requests, "/w1.xml"));
    }

    @Test
    public void noAdServerErrorsAndBrokenWrappersReachTheListener() throws Exception {
        // Two levels are allowed, so the two wrapper failures below come from the wrappers
        // themselves, not from the limit.
        AdSettings.wrapperLevels = 2;
        // A VAST with no Ad element is reported as a response with noAd set, not as an error.
        server.serve("/empty.xml", "<VAST version=\"3.0\"/>");
        server.serve("/500.xml", "500");
        // The wrapper points at missing.xml, which is never served.
        server.serve("/lost.xml", wrapper("lost", "missing.xml"));
        server.serve("/bare.xml", wrapper("bare", null));

        assertTrue(((MediaResponse) request("/empty.xml")).noAd);
        assertEquals(AdError.AD_SERVER_ERROR, request("/500.xml"));
        assertEquals(AdError.AD_SERVER_ERROR, request("/lost.xml"));
        assertEquals(AdError.AD_SERVER_ERROR, request("/bare.xml"));
    }
}
