/*
 * Loads a master config, then the app config it names through appConfigUrl, using AdFetcher, and
 * checks the static AdSettings state that results. The load helper resets AdSettings, sets the app
 * values and fixed SDK values (phone, portrait), starts the fetch and waits on a latch for either
 * callback, returning the error or null. The tests follow how bracketed placeholders in campaign
 * URLs and headers are resolved from app values, locked keys, defaults, variables, value mappings
 * and device-specific blocks, how a placement picks the ad type, and how tracking zones are
 * ordered. AdRequestTest reuses MASTER and load for its wrapper test.
 */
package com.brameno.ad.sdk.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brameno.ad.sdk.TestServer;
import com.brameno.ad.sdk.config.ConfigListener;
import com.brameno.ad.sdk.config.ConfigRecord;
import com.brameno.ad.sdk.remote.AdFetcher;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdError;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoadTest {

    /**
     * Smallest master config that loads: a format version and the app config URL, with {base}
     * filled in by the server.
     */
    static final String MASTER = "{\"configFormatVersion\":\"1.0\",\"appConfigUrl\":\"{base}/app.json\"}";

    private TestServer server;

    /** Loads a config the way an app start does; returns the error, or null once loaded. */
    static AdError load(String masterUrl, HashMap<String, String> appValues) throws Exception {
        AdSettings.reset();
        // adType is cleared so that the placement in the app config chooses it.
        AdSettings.adType = null;
        AdSettings.appValues = appValues;
        AdSettings.sdkValues = new HashMap<>();
        // These SDK values fill [deviceType] in campaign URLs (d=phone) and select the
        // phone/portrait block that supplies w=320.
        AdSettings.sdkValues.put("deviceType", "phone");
        AdSettings.sdkValues.put("orientation", "portrait");
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals; the latch's await makes the callback thread's write visible here.
        final AdError[] result = {null};
        ConfigListener listener = new ConfigListener() {
            @Override
            public void onConfigLoaded() {
                done.countDown();
            }

            @Override
            public void onConfigFailed(AdError adError) {
                result[0] = adError;
                done.countDown();
            }
        };
        new AdFetcher(listener).fetchUrl(listener, masterUrl);
        // Fails the test when neither callback arrives within 10 seconds.
        assertTrue("no config callback", done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void masterAndAppConfigLoadIntoAdSettings() throws Exception {
        String master = server.serve("/master.json", MASTER);
        server.serve("/app.json", "{\"configFormatVersion\":\"1.0\","
                + "\"vpaidTemplateUrl\":\"{base}/template.html\",\"skipButtonVisible\":\"true\","
                + "\"vpaidTimeoutSeconds\":\"5\",\"note\":null,"
                + "\"adMediationTypes\":{\"preroll\":{\"placement\":[\"home\"],\"defaults\":{}}},"
                + "\"adMediation\":{\"preroll\":[{\"name\":\"c1\","
                + "\"url\":\"{base}/vast.xml?p=[placement]&d=[deviceType]\",\"headers\":{}}]}}");
        HashMap<String, String> app = new HashMap<>();
        app.put("placement", "home");

        // null means onConfigLoaded was called.
        assertEquals(null, load(master, app));

        assertEquals("true", AdSettings.params.get("skipButtonVisible"));
        // "5" seconds is stored in params as a string that parses to 5000, milliseconds.
        assertEquals(5000.0, Double.parseDouble(AdSettings.params.get("vpaidTimeoutSeconds")), 0);
        assertEquals(server.base() + "/template.html", AdSettings.vpaidTemplateUrl);
        assertEquals(1, AdSettings.getCampaigns().size());
        ConfigRecord campaign = AdSettings.getCampaigns().get(0);
        assertEquals("c1", campaign.key);
        // [placement] comes from the app values (home) and [deviceType] from the SDK values
        // (phone).
        assertEquals(server.base() + "/vast.xml?p=home&d=phone", campaign.value);
    }

    @Test
    public void masterConfigWithoutFormatVersionOrBlankFails() throws Exception {
        String master = server.serve("/master.json", "{\"appConfigUrl\":\"{base}/app.json\"}");
        String blank = server.serve("/blank.json", "");

        // A master config without configFormatVersion and an empty body are both reported as
        // NETWORK_ERROR.
        assertEquals(AdError.NETWORK_ERROR, load(master, new HashMap<String, String>()));
        assertEquals(AdError.NETWORK_ERROR, load(blank, new HashMap<String, String>()));
    }

    @Test
    public void appValuesWinUnlessLockedAndDefaultsVariablesAndMappingsResolve() throws Exception {
        String master = server.serve("/master.json", MASTER);
        // Traced: title keeps the app's "app" over the config and its default; locked stays "cfg"
        // because it is in lockedKeys; blank is empty in the config, so the default "def" fills
        // it; [said] inside labels becomes the app value with its quotes escaped; variable v
        // passes over the entry naming the unset key "nothing" and gives "app-y"; gender m maps to
        // male; and X-L resolves [locked] to "cfg".
        server.serve("/app.json", "{\"configFormatVersion\":\"1.0\",\"title\":\"cfg\",\"locked\":\"cfg\","
                + "\"blank\":\"\",\"lockedKeys\":{\"locked\":\"yes\"},\"labels\":[\"[said]\",\"[said] twice\"],"
                + "\"defaultValues\":{\"blank\":\"def\",\"title\":\"def\"},"
                + "\"variables\":{\"v\":[\"[nothing]x\",\"[title]-y\"]},"
                + "\"adMediationTypes\":{\"preroll\":{\"placement\":[\"home\"],\"defaults\":{}}},"
                + "\"adMediation\":{\"preroll\":[{\"name\":\"c1\",\"url\":\"{base}/vast?v=[v]&b=[blank]&g=[gender]&w=[w]\","
                + "\"valueMapping\":{\"gender\":{\"m\":\"male\"}},"
                + "\"deviceType\":{\"phone\":{\"portrait\":{\"w\":\"320\"}}},\"headers\":{\"X-L\":\"[locked]\"}}]}}");
        HashMap<String, String> app = new HashMap<>();
        app.put("placement", "home");
        app.put("title", "app");
        app.put("locked", "app");
        app.put("gender", "m");
        app.put("said", "a \"b\"");

        assertEquals(null, load(master, app));

        assertEquals("app", AdSettings.getExtras().get("title"));
        assertEquals("cfg", AdSettings.getExtras().get("locked"));
        assertEquals("def", AdSettings.getExtras().get("blank"));
        assertEquals("[\"a \\\"b\\\"\",\"a \\\"b\\\" twice\"]", AdSettings.getExtras().get("labels").toString());
        ConfigRecord campaign = AdSettings.getCampaigns().get(0);
        assertEquals(server.base() + "/vast?v=app-y&b=def&g=male&w=320", campaign.value);
        assertEquals("cfg", campaign.params.get("X-L"));
    }

    @Test
    public void placementPicksTheAdTypeAndTrackingSettingsLand() throws Exception {
        // Set to false first, so the assertion below shows that the midroll defaults turned it on.
        AdSettings.fullscreen = false;
        String master = server.serve("/master.json", "{\"configFormatVersion\":\"1.0\",\"appConfigUrl\":\"{base}/app.json\","
                + "\"masterTracking\":[{\"name\":\"z1\",\"url\":\"{base}/t1\",\"type\":\"image\","
                + "\"timeIntervalSec\":\"0\",\"event\":[\"AdImpression\",\"AdStarted\"]}]}");
        server.serve("/app.json", "{\"configFormatVersion\":\"1.0\",\"iframeTrackingDelegateUrl\":\"{base}/delegate.html\","
                + "\"adMediationTypes\":{\"preroll\":{\"placement\":[\"home\"],\"defaults\":{}},"
                + "\"midroll\":{\"placement\":[\"Video\"],\"defaults\":{\"fullscreen\":\"true\"}}},"
                + "\"adMediation\":{\"preroll\":[{\"name\":\"pre\",\"url\":\"{base}/pre.xml\",\"headers\":{}}],"
                + "\"midroll\":[{\"name\":\"mid\",\"url\":\"{base}/mid.xml\",\"headers\":{}}]},"
                + "\"appTracking\":[{\"name\":\"z2\",\"url\":\"{base}/t2\",\"type\":\"iframe\","
                + "\"timeIntervalSec\":\"0\",\"event\":[\"AdImpression\"]}],"
                + "\"vastTrackingHeaders\":{\"vast\":[{\"host\":\"127.0.0.1\",\"headers\":{\"X-P\":\"[placement]\"}}]}}");
        HashMap<String, String> app = new HashMap<>();
        // "video" matches the midroll placement "Video" despite the different case, so only the
        // mid campaign is kept.
        app.put("placement", "video");

        assertEquals(null, load(master, app));

        assertEquals("midroll", AdSettings.adType);
        assertEquals("mid", AdSettings.getCampaigns().get(0).key);
        assertEquals(1, AdSettings.getCampaigns().size());
        assertTrue(AdSettings.fullscreen);
        // Master tracking zones come before app tracking zones for the same event; only z1 listens
        // to AdStarted.
        assertEquals("z1", AdSettings.getZonesByEvent().get("AdImpression").get(0).name);
        assertEquals("z2", AdSettings.getZonesByEvent().get("AdImpression").get(1).name);
        assertEquals(1, AdSettings.getZonesByEvent().get("AdStarted").size());
        // Headers are grouped by tracking name, then by host; [placement] resolves to the app
        // value "video".
        assertEquals("video", AdSettings.vastTrackingHeaders.get("vast").get("127.0.0.1").params.get("X-P"));
        assertEquals(server.base() + "/delegate.html", AdSettings.iframeTrackingDelegateUrl);
    }
}
