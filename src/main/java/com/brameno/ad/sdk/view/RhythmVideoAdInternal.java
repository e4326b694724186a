/*
 * Hosts a WebView-based ad player inside a FrameLayout and turns the page's bridge calls into
 * Android actions, tracking requests and SDK events. start() builds the views on the UI thread and
 * loads the VPAID template. PageClient then injects the creative loader, and each URL the page
 * sends through onBridgeCalls is dispatched by handleBridgeCall to load, play, pause, skip,
 * click-through, expand, resize and close handling. Shared state ties the steps together:
 * playState, timeoutActive with lastErrorCode, and four java.util.Timer pairs (timeout, heartbeat,
 * remaining time, playing check), each cancelled and nulled before it is rescheduled. Ending runs
 * through endAd or onAdStopped into finishAd, which stops the timers, destroys the WebView and
 * hands the final event to the owning BrameNoAd.
 */
package com.brameno.ad.sdk.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.RhythmEvent;
import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.config.ConfigGroup;
import com.brameno.ad.sdk.events.DisplayEventTracker;
import com.brameno.ad.sdk.media.MediaResponse;
import com.brameno.ad.sdk.media.VideoSession;
import com.brameno.ad.sdk.remote.AdRequester;
import com.brameno.ad.sdk.remote.RemoteFetchTask;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdError;
import com.brameno.ad.sdk.util.AdLog;
import com.brameno.ad.sdk.util.ArgumentStore;
import com.brameno.ad.sdk.util.BackgroundExecutor;
import com.brameno.ad.sdk.util.DeviceUtils;
import com.brameno.ad.sdk.util.ExtraKeys;
import com.brameno.ad.sdk.util.Orientation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoadStateListener so that onLoadingStateChanged can gate resumeAd. The Context passed
 * in is cast to Activity throughout, so it must be an Activity for runOnUiThread and the
 * orientation calls to work.
 */
public final class RhythmVideoAdInternal extends FrameLayout implements LoadStateListener {

    /**
     * Player WebView. finishAd destroys it and sets this field to null, so evaluateScript checks
     * for null before each use.
     */
    public FullscreenWebView webView = null;

    public RhythmTimerView timerView = null;

    public RhythmSkipView skipView = null;

    /**
     * Kept separately from getContext(). The finishing and orientation code casts it to Activity.
     */
    Context context = null;
    private BrameNoAd ad;
    FrameLayout adContainer;

    /**
     * Each script below is sent through evaluateScript and runs in the page's net.rnmd.vpaid
     * object. Replies arrive through WebAppInterface or as bridge URLs.
     */
    private final String startAdScript = "net.rnmd.vpaid.startAd();";
    private final String pauseAdScript = "net.rnmd.vpaid.pauseAd();";
    private final String resumeAdScript = "net.rnmd.vpaid.resumeAd();";
    private final String stopAdScript = "net.rnmd.vpaid.stopAd();";
    private final String skippableStateScript = "net.rnmd.vpaid.getAdSkippableState();";
    private final String remainingTimeScript = "net.rnmd.vpaid.getAdRemainingTime();";
    private final String heartbeatScript = "net.rnmd.vpaid.heartbeat();";
    private final String bridgeName = "rnmdBridgeCalls";
    private final String skipAdScript = "net.rnmd.vpaid.skipAd();";
    private final String displayAdDataScript = "net.rnmd.vpaid.getDisplayAdData();";
    private final String sdkNamespacePrefix = "brameno.sdk.";
    /**
     * Filled with a boolean, so false yields "mraid.internal.setProperties({viewable: false});".
     * endAd and setViewable use it to tell a display creative whether it is visible.
     */
    private final String viewableFormat = "mraid.internal.setProperties({viewable: %s});";
    private final String sdkInitScript = "var brameno = brameno || {}; brameno.sdk = brameno.sdk || {};";
    /**
     * The first %s takes the lowercased ExpandState name and the second takes the output of
     * formatAdPosition. For example: state 'default' followed by "defaultX:
     * 0,defaultY:0,defaultWidth:320,defaultHeight:50".
     */
    private final String mraidStateFormat = "mraid.internal.setProperties({state: '%s',%s});";
    private final String displayType = "display";
    private final String adTypeKey = "adType";
    /**
     * Sent with DeviceBackButtonPressed when a back press skips the ad.
     */
    private final String backButtonUrl = "sdk://onDeviceBackButtonPressed";

    public RelativeLayout skipContainer;

    public RelativeLayout timerContainer;

    RelativeLayout closeButtonBar;

    RelativeLayout overlayLayout;

    Button closeButton;

    /**
     * True until the first valid remaining-time reply. That reply seeds the countdown and leaves
     * it paused until a changing value shows that playback is moving.
     */
    private boolean firstRemainingTime = true;

    MediaResponse mediaResponse = null;

    String userAgent = "";

    String vpaidTemplateUrl = "";

    /**
     * Makes sure the creative loader is injected only once, even if onPageFinished reports the
     * template URL again.
     */
    boolean templateLoadPending = true;

    /**
     * Heartbeat handshake flag. HeartbeatTask sets it to false before sending heartbeatScript, and
     * the page's heartbeat() reply sets it back. If it is still false on the next tick, the page
     * stopped answering.
     */
    boolean bridgeAlive = true;

    private HeartbeatTask heartbeatTask;

    Timer remainingTimeTimer;

    private Timer heartbeatTimer;

    private Timer playingCheckTimer;

    private PlayingCheckTask playingCheckTask;

    RemainingTimeTask remainingTimeTask;

    Timer timeoutTimer;

    TimeoutTask timeoutTask;

    private final int timerTickMillis = 1000;

    private final int fastTickMillis = 500;

    /**
     * Holds one of the PlayState constants. It starts at 0, which matches none of them, so every
     * "!= state" check passes until a state is assigned.
     */
    int playState;

    ExpandState expandState;

    /**
     * TimeoutTask raises an error only while this is true. Clearing it disarms a timeout that is
     * already scheduled without cancelling its timer.
     */
    boolean timeoutActive;

    boolean impressionSent = false;

    /**
     * Last remaining-time string the page sent. A repeated value means playback is stalled and
     * pauses the countdown view.
     */
    private String lastRemainingTime;

    /**
     * Ensures the stop or not-viewable script is sent at most once per ad, however often endAd
     * runs.
     */
    private boolean stopSent = false;

    HashMap<String, String> settingsMap = null;

    /**
     * Follows the page's skippable state, but only while the skipButtonVisible or
     * closeDisplayButtonVisible setting allows it. The skip button shows only when this and
     * skipDelayPassed are both true.
     */
    boolean skipEnabled = true;

    boolean skipDelayPassed = false;

    boolean backButtonEnabled = true;

    /**
     * Once false it stays false in this class: hideTimerOverlay clears it, and the
     * countdown-visible bridge call only updates it while it is still true.
     */
    boolean timerShown = true;

    /**
     * Ad size in pixels, captured by relayout. The skip and timer layout builders compute
     * percentage margins from it.
     */
    private int adHeight;

    private int adWidth;


    // Written on the bridge thread, read on the WebView's request threads.
    private Map<String, String> urlMappings = new ConcurrentHashMap<>();

    /**
     * Error code that is reported if the currently armed timeout fires or the ad ends in error.
     * Each step sets it after calling resetTimeouts, because resetTimeouts blanks it.
     */
    String lastErrorCode = "";

    /**
     * Query parameters of the page's onAdError URL. When present, onAdStopped reports that URL as
     * is instead of building one from lastErrorCode.
     */
    private HashMap<String, String> errorParams = new HashMap<>();

    boolean heartbeatEnabled = true;

    /**
     * Wall-clock deadline in milliseconds, set when the ad pauses. resumeAd ends the ad instead of
     * resuming if it is called at or after this time.
     */
    private long resumeTimeoutAt = 0;

    /**
     * Set from onLoadingStateChanged. A false value makes that one resumeAd call skip resuming,
     * and resumeAd then sets it back to true.
     */
    private boolean resumed = true;

    /**
     * True while the SDK landing-page activity is open. It stops further page navigations from
     * opening another click-through, and resumeAd clears it with an AdClosedLandingPage event.
     */
    private boolean landingPageOpen = false;

    /**
     * Used both as the heartbeat timer's first delay and its period, in milliseconds. It is loaded
     * from the heartbeatTimeoutSeconds setting by loadTimeouts.
     */
    int heartbeatTimeoutMillis = 0;

    double resumeTimeoutMillis = 0;

    /**
     * Set the first time playback starts. The heartbeat reconnect check and the normal stop path
     * act only after this.
     */
    public boolean adStarted = false;

    private final String customCloseKey = "customClose";

    private String errorEventUrl = "";

    /**
     * Set when onAdLoaded reports adType "display". It switches skip/close settings, heartbeat,
     * pause/resume and ending to their display-ad behaviour.
     */
    public boolean displayAd = false;

    /**
     * While true, PageClient lets the page navigate and, when loading finishes, runs the MRAID
     * setup scripts instead of treating the navigation as a click-through.
     */
    boolean displayDataLoading = false;

    /**
     * Raw data from the page's getDisplayAdData reply, stored before the reply is acted on.
     */
    String displayAdData = "";

    /**
     * Read once from AdSettings.fullscreen. It enables custom-close handling, orientation locking
     * and activity background changes that inline ads skip.
     */
    private boolean interstitialMode = AdSettings.fullscreen;

    /**
     * Created by each expand or resize. collapseAd uses it to find the containers to restore.
     */
    AdLayoutController layoutController = null;

    /**
     * Origin fields are in dp and are filled by captureAdLocation. getSavedPosition returns them
     * as the default position after a collapse.
     */
    private int originX = 0;

    private int originY = 0;

    private int originWidth = 0;

    private int originHeight = 0;

    int screenWidth = 0;

    int screenHeight = 0;

    private final int zeroValue = 0;

    /**
     * Display-event trackers keyed by the host part of bridge URLs. handleBridgeCall fires their
     * URLs for mraid: and vpaid: calls.
     */
    HashMap<String, DisplayEventTracker> trackingEvents = new HashMap<>();

    /**
     * Scripts injected after the display page finishes loading, in this order, once the MRAID
     * properties have been set.
     */
    String javascriptOnLoad = "";

    String javascriptOnDisplay = "";

    /**
     * Shows the skip/close container while expanded or resized, regardless of skipEnabled and
     * skipDelayPassed.
     */
    boolean expandedCloseVisible = false;

    /**
     * Set by setOrientationProperties. It allows forcedOrientation to be applied only when the
     * host activity handles orientation and screen-size changes itself.
     */
    private boolean forceOrientation = false;

    private boolean allowOrientationChange = true;

    /**
     * Orientation before the ad expanded. collapseAd restores it, and applyOrientation locks to it
     * when no orientation is forced and changes are not allowed.
     */
    private int originalOrientation = -1;

    /**
     * -1 means no forced orientation. Otherwise it holds the requested orientation parsed from the
     * forceOrientation parameter.
     */
    private int forcedOrientation = -1;

    /**
     * Set only when applyOrientation runs for an interstitial in the default state. It makes
     * collapseAd keep the restored original orientation even if the screen reports a different
     * one.
     */
    private boolean orientationChanged = false;

    /**
     * Orientation of the activity when start() ran. finishAd sets it back before switching to the
     * current screen orientation.
     */
    int activityOrientation = -1;

    /**
     * Kept so that the later getDisplayAdData reply can call onAdLoaded with the URL that
     * announced the load.
     */
    private String adLoadedUrl = "";

    private Vibrator vibrator = null;

    /**
     * Current ad frame in dp as [left, top, width, height]. onLayoutChanged updates it and
     * onConfigurationChanged reads it.
     */
    int[] adPosition = new int[4];

    FrameLayout overlayFrame = null;

    /**
     * Only stores references. Views and the template are built later by start(), and the settings
     * map read here supplies the timeout and position values that are parsed later.
     */
    public RhythmVideoAdInternal(Context context, MediaResponse mediaResponse, BrameNoAd ad) {
        super(context);
        this.context = context;
        this.mediaResponse = mediaResponse;
        this.ad = ad;
        this.settingsMap = AdSettings.getParams();
    }

    /**
     * Starts out null and becomes DEFAULT once the display page has finished loading. Expand and
     * resize requests act only from DEFAULT, so they are ignored before that point and while
     * already expanded or resized.
     */
    enum ExpandState {
        EXPANDED, DEFAULT, RESIZED
    }

    /**
     * Methods annotated with JavascriptInterface are called by page scripts on a WebView
     * background thread, not the UI thread. That is why the view work here is posted with
     * runOnUiThread.
     */
    public class WebAppInterface {

        Context context;

        WebAppInterface(Context c) {
            this.context = c;
        }

        /**
         * Reply to skippableStateScript. It is handled by applySkippableState, which posts its own
         * UI work.
         */
        @android.webkit.JavascriptInterface
        public void getAdSkippableState(String state) {
            applySkippableState(state);
        }

        /**
         * Reply to remainingTimeScript, which RemainingTimeTask sends every tick. Each reply moves
         * the countdown view forward or pauses it on the UI thread.
         */
        @android.webkit.JavascriptInterface
        public void getAdRemainingTime(final String time) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Ignores empty values and the strings nan, inf and undefined that a page
                    // player may return before its media has loaded.
                    if (time != null && !time.trim().equals("") && !time.equalsIgnoreCase("nan") && !time.equalsIgnoreCase("inf") && !time.equalsIgnoreCase("undefined")) {
                        if (RhythmVideoAdInternal.this.timerView != null) {

                            // First valid value: the countdown shows it but stays paused, so a
                            // player that has not started yet does not appear to be counting.
                            if (RhythmVideoAdInternal.this.firstRemainingTime) {
                                if (RhythmVideoAdInternal.this.timerView != null) {
                                    RhythmVideoAdInternal.this.timerView.updateRemainingTime(time);
                                    RhythmVideoAdInternal.this.timerView.pause();
                                    RhythmVideoAdInternal.this.firstRemainingTime = false;
                                }
                            }
                            // The timer resumes only when the value changes. For example, replies
                            // 15 then 14 resume and show 14, while 14 then 14 pauses the view
                            // because playback is stalled.
                            if (!time.trim().equals(RhythmVideoAdInternal.this.lastRemainingTime)) {
                                RhythmVideoAdInternal.this.timerView.resume();
                                RhythmVideoAdInternal.this.timerView.updateRemainingTime(time);
                            } else {
                                RhythmVideoAdInternal.this.timerView.pause();
                            }
                            RhythmVideoAdInternal.this.updateTimerVisibility();
                        }
                        // Recorded even when no timer view exists, so the next reply compares
                        // against the latest value.
                        RhythmVideoAdInternal.this.lastRemainingTime = time;
                    }
                }
            });
        }

        /**
         * Reply to heartbeatScript. Boolean.parseBoolean yields true only for "true" (ignoring
         * case), so any other answer counts as a missed heartbeat.
         */
        @android.webkit.JavascriptInterface
        public void heartbeat(String alive) {
            RhythmVideoAdInternal.this.bridgeAlive = Boolean.parseBoolean(alive.trim());
        }

        /**
         * All bridge calls are dropped once the ad is in the error state, so an ad that failed is
         * not driven further by its page.
         */
        @android.webkit.JavascriptInterface
        public void onBridgeCalls(final String jsonString) {
            if (RhythmVideoAdInternal.this.playState != PlayState.stateError) {
                RhythmVideoAdInternal.this.handleBridgeCall(jsonString);
            }
        }

        @android.webkit.JavascriptInterface
        public void getDisplayAdData(String data) {
            RhythmVideoAdInternal.this.displayAdData = data;
            // The answer asked for on onAdLoaded loads the ad; the one asked for once it has
            // started brings the display creative.
            if (RhythmVideoAdInternal.this.adStarted) {
                ((Activity) getContext()).runOnUiThread(new DisplayDataTask(RhythmVideoAdInternal.this));
                return;
            }
            RhythmVideoAdInternal.this.onAdLoaded(RhythmVideoAdInternal.this.adLoadedUrl);
        }
    }

    /**
     * Fires AdSkippableStateReturn with the raw value. The page's answer is applied only when the
     * settings allow a skip button. For example, with the setting "true" and the page answering
     * "false", the button hides; with the setting "false", skipEnabled is left unchanged.
     */
    final void applySkippableState(String state) {
        boolean skippable = Boolean.parseBoolean(state);
        HashMap<String, String> params = new HashMap<>();
        params.put(ExtraKeys.skippableKey, state);
        fireEvent(RhythmEvent.AdSkippableStateReturn, "sdk://customEvent" + AdUrlParser.buildQueryString(params));
        if (isSkipEnabled()) {
            skipEnabled = skippable;
        }
        updateSkipVisibility();
    }

    /**
     * Keeps the WebView on the template page and routes any other navigation to click-through
     * handling.
     */
    final class PageClient extends WebViewClient {
        PageClient() {
        }

        /**
         * When the template starts loading, the template timeout is armed with
         * VPAID_TEMPLATE_TIMEOUT_ERROR. Any other page start during normal playback is stopped and
         * opened as a click-through.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (url.equals(RhythmVideoAdInternal.this.vpaidTemplateUrl)) {
                RhythmVideoAdInternal.this.timeoutActive = true;
                // The vpaidTimeoutSeconds setting is parsed as a double and used as the timeout
                // delay. A missing value makes Double.parseDouble throw.
                RhythmVideoAdInternal.this.scheduleTemplateTimeout(Double.parseDouble(RhythmVideoAdInternal.this.settingsMap.get("vpaidTimeoutSeconds")), AdError.VPAID_TEMPLATE_TIMEOUT_ERROR.toString());
                return;
            }
            if (!RhythmVideoAdInternal.this.displayDataLoading && !RhythmVideoAdInternal.this.landingPageOpen) {
            	view.stopLoading();
                RhythmVideoAdInternal.this.onClickThrough("sdk://customEvent?url=" + url);
                RhythmVideoAdInternal.this.openClickThrough(url, false);
            }
        }

        /**
         * Returning true cancels every navigation except to the template URL. Outside display-data
         * loading and landing-page time, that navigation becomes a click-through.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.equals(RhythmVideoAdInternal.this.vpaidTemplateUrl)) {
                view.stopLoading();
                if (!RhythmVideoAdInternal.this.displayDataLoading && !RhythmVideoAdInternal.this.landingPageOpen) {
                    RhythmVideoAdInternal.this.onClickThrough("sdk://customEvent?url=" + url);
                    RhythmVideoAdInternal.this.openClickThrough(url, false);
                }
                return true;
            }
            return false;
        }

        /**
         * On template load, clears the template timeout, injects the creative, and arms the
         * ad-loaded timeout. When display data finishes loading, it runs the MRAID setup instead.
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (url.equals(RhythmVideoAdInternal.this.vpaidTemplateUrl) && RhythmVideoAdInternal.this.templateLoadPending && RhythmVideoAdInternal.this.webView != null) {
                RhythmVideoAdInternal.this.timeoutActive = false;
                RhythmVideoAdInternal.this.resetTimeouts();
                RhythmVideoAdInternal.this.templateLoadPending = false;
                JSONObject extras = new JSONObject(AdSettings.getExtras());
                // The VAST XML is inserted unquoted as the first argument, so it must already be a
                // valid JavaScript expression. The settings extras are passed as a JSON object
                // literal.
                String script = "net.rnmd.loadCreative(" + RhythmVideoAdInternal.this.mediaResponse.xmlResponse + ", '" + AdSettings.vastVpaidJs + "', net.rnmd.VPAIDLoader, true, " + extras + ");";
                RhythmVideoAdInternal.this.evaluateScript(script);
                // Re-armed only after the creative script is queued. Setting lastErrorCode after
                // resetTimeouts matters because resetTimeouts blanks the code.
                RhythmVideoAdInternal.this.timeoutActive = true;
                RhythmVideoAdInternal.this.resetTimeouts();
                RhythmVideoAdInternal.this.lastErrorCode = AdError.AD_LOADED_TIMEOUT_ERROR.toString();
                if (RhythmVideoAdInternal.this.timeoutTimer == null) {
                    RhythmVideoAdInternal.this.timeoutTimer = new Timer();
                }
                if (RhythmVideoAdInternal.this.timeoutTask == null) {
                    RhythmVideoAdInternal.this.timeoutTask = new TimeoutTask();
                }
                RhythmVideoAdInternal.this.timeoutTimer.schedule(RhythmVideoAdInternal.this.timeoutTask, (int) Double.parseDouble(RhythmVideoAdInternal.this.settingsMap.get("adLoadedTimeoutSeconds")));
            }
            // Display branch. The namespace script must run before the version assignment that
            // writes into brameno.sdk. captureAdLocation refreshes the origin and screen fields
            // before MraidPropertiesTask runs, and the integrator scripts run last.
            if (RhythmVideoAdInternal.this.displayDataLoading) {
                RhythmVideoAdInternal.this.displayDataLoading = false;
                RhythmVideoAdInternal.this.expandState = ExpandState.DEFAULT;
                RhythmVideoAdInternal.this.evaluateScript(RhythmVideoAdInternal.this.sdkInitScript);
                String versionScript = String.format("brameno.sdk.version = '%s'", BrameNoAd.getSDKVersion());
                RhythmVideoAdInternal.this.evaluateScript(versionScript);
                RhythmVideoAdInternal.this.captureAdLocation();
                new MraidPropertiesTask(RhythmVideoAdInternal.this).run();
                RhythmVideoAdInternal.this.evaluateScript(RhythmVideoAdInternal.this.javascriptOnLoad);
                RhythmVideoAdInternal.this.evaluateScript(RhythmVideoAdInternal.this.javascriptOnDisplay);
            }
        }

        /**
         * Classifies the failure by URL: a template failure reports VPAID_TEMPLATE_LOAD_ERROR and
         * anything else reports AD_ERROR. Only the first error switches to stateError and calls
         * onAdStopped, so later errors just overwrite the code.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (failingUrl.equals(RhythmVideoAdInternal.this.vpaidTemplateUrl)) {
                RhythmVideoAdInternal.this.lastErrorCode = AdError.VPAID_TEMPLATE_LOAD_ERROR.toString();
            } else {
                RhythmVideoAdInternal.this.lastErrorCode = AdError.AD_ERROR.toString();
            }

            if (RhythmVideoAdInternal.this.playState != PlayState.stateError) {
                RhythmVideoAdInternal.this.playState = PlayState.stateError;
                RhythmVideoAdInternal.this.onAdStopped("");
            }
        }

        /**
         * The two overloads split by SDK level so that a request is mapped only once. This string
         * version handles KITKAT and below, and the request version handles newer devices.
         * Returning null lets the WebView load the URL normally.
         */
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                response = RhythmVideoAdInternal.this.interceptRequest(url);
            }
            return response;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse response = null;
            String url = request.getUrl().toString();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                response = RhythmVideoAdInternal.this.interceptRequest(url);
            }
            return response;
        }
    }

    /**
     * Scheduled by resumeAd with the adPlayingTimeoutSeconds value as both delay and period. On
     * each run where the page has not reported playing, it runs ToolbarShowTask and stops the ad.
     * It repeats until stopPlayingCheck cancels it.
     */
    final class PlayingCheckTask extends TimerTask {
        private PlayingCheckTask() {
        }

        @Override
        public final void run() {
            ((Activity) RhythmVideoAdInternal.this.getContext()).runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (RhythmVideoAdInternal.this.playState != PlayState.statePlaying) {
                        new ToolbarShowTask(RhythmVideoAdInternal.this).run();
                        RhythmVideoAdInternal.this.onAdStopped("");
                    }
                }
            });
        }
    }

    /**
     * Heartbeat tick. Each run first checks whether the previous heartbeat was answered, then
     * sends a new one. For example: tick one sends and the page replies true; tick two sees the
     * reply and sends again; if no reply comes by tick three, the missed-heartbeat path runs.
     */
    final class HeartbeatTask extends TimerTask {
        private HeartbeatTask() {
        }

        @Override
        public final void run() {
            // Missed heartbeat: HeartbeatTimeoutTask runs on the UI thread. For a started,
            // unstopped video ad, a timeout with AD_ERROR is also armed using the
            // heartbeatTimeoutSeconds value, which ends the ad unless something disarms it first.
            if (!RhythmVideoAdInternal.this.bridgeAlive) {
                Runnable reconnectTask = new Runnable() {
                    public final void run() {
                        if (!RhythmVideoAdInternal.this.displayAd && RhythmVideoAdInternal.this.playState != PlayState.stateStopped && RhythmVideoAdInternal.this.adStarted) {
                            RhythmVideoAdInternal.this.timeoutActive = true;
                            RhythmVideoAdInternal.this.resetTimeouts();
                            RhythmVideoAdInternal.this.lastErrorCode = AdError.AD_ERROR.toString();
                            if (RhythmVideoAdInternal.this.timeoutTimer == null) {
                                RhythmVideoAdInternal.this.timeoutTimer = new Timer();
                            }
                            if (RhythmVideoAdInternal.this.timeoutTask == null) {
                                RhythmVideoAdInternal.this.timeoutTask = new TimeoutTask();
                            }
                            RhythmVideoAdInternal.this.timeoutTimer.schedule(RhythmVideoAdInternal.this.timeoutTask, (int) Double.parseDouble(RhythmVideoAdInternal.this.settingsMap.get("heartbeatTimeoutSeconds")));
                        }
                    }
                };
                if (RhythmVideoAdInternal.this.getContext() instanceof Activity) {
                    ((Activity) RhythmVideoAdInternal.this.getContext()).runOnUiThread(new HeartbeatTimeoutTask(RhythmVideoAdInternal.this));
                    ((Activity) RhythmVideoAdInternal.this.getContext()).runOnUiThread(reconnectTask);
                }
            }
            // Reset to true so that, when heartbeats are disabled, the next tick does not see a
            // stale false. When enabled, it is cleared again just before the new heartbeat is
            // sent.
            RhythmVideoAdInternal.this.bridgeAlive = true;
            if (RhythmVideoAdInternal.this.heartbeatEnabled) {
                RhythmVideoAdInternal.this.bridgeAlive = false;
                RhythmVideoAdInternal.this.evaluateScript(RhythmVideoAdInternal.this.heartbeatScript);
            }
        }
    }

    /**
     * Polls the page for remaining time on each tick unless the ad is paused. The answer comes
     * back through getAdRemainingTime.
     */
    final class RemainingTimeTask extends TimerTask {
        private RemainingTimeTask() {
        }

        @Override
        public final void run() {
            if (RhythmVideoAdInternal.this.playState != PlayState.statePaused) {
                RhythmVideoAdInternal.this.evaluateScript(RhythmVideoAdInternal.this.remainingTimeScript);
            }
        }
    }

    /**
     * One-shot timeout shared by the template, ad-loaded, start-ad and heartbeat stages. If it
     * fires while timeoutActive is true, the ad goes to stateError, so endAd skips the stop script
     * and goes straight to the delayed close.
     */
    final class TimeoutTask extends TimerTask {
        private TimeoutTask() {
        }

        @Override
        public final void run() {
            if (RhythmVideoAdInternal.this.timeoutActive) {
                ((Activity) RhythmVideoAdInternal.this.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        RhythmVideoAdInternal.this.playState = PlayState.stateError;
                        RhythmVideoAdInternal.this.endAd();
                    }
                });
            }
        }
    }

    /**
     * Sends the VAST "close" tracking URLs, fires AdUserClose and then ends the ad.
     */
    final void closeByUser() {
        trackEvent("close");
        fireEvent(RhythmEvent.AdUserClose, "sdk://customEvent");
        endAd();
    }

    /**
     * Does nothing until both the skip view and its container exist, so it is safe to call before
     * setup finishes.
     */
    final void layoutSkipView() {
        RelativeLayout.LayoutParams params;
        if (this.skipView != null && this.skipContainer != null) {
            params = buildSkipLayoutParams();
            this.skipContainer.setLayoutParams(params);
            this.skipContainer.requestLayout();
        }
    }

    final void layoutTimerView() {
        RelativeLayout.LayoutParams params;
        if (this.timerView != null && this.timerContainer != null) {
            params = buildTimerLayoutParams();
            this.timerContainer.setLayoutParams(params);
            this.timerContainer.requestLayout();
        }
    }

    /**
     * Captures the current size before rebuilding the overlays, because both layout builders
     * compute percentage margins from adHeight and adWidth. Exceptions are swallowed, so a bad
     * position setting leaves the old layout in place.
     */
    public final void relayout() {
        try {
            requestLayout();
            this.adHeight = getHeight();
            this.adWidth = getWidth();
            layoutSkipView();
            layoutTimerView();
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike parseMarginValue, a "px" number here is treated as dp and converted with
     * DeviceUtils.dpToPx. A percentage is taken of percentageValue, so "50%" of 400 gives 200. A
     * value that is empty after stripping its unit gives 0.
     */
    int parseSizeValue(String size, int percentageValue) {
        int val = zeroValue;
        if (size.contains("px")) {
            size = size.replace("px", "");
            if (!DeviceUtils.isBlank(size)) {
                val = DeviceUtils.dpToPx(Integer.parseInt(size), this.context);
            }
        } else {
            size = size.replace("%", "");
            if (!DeviceUtils.isBlank(size)) {
                val = (int) (percentageValue * (Double.parseDouble(size) / 100f));
            }
        }

        return val;
    }

    /**
     * Builds the skip container's alignment from the JSON in skipButtonPosition, or
     * closeDisplayButtonPosition for display ads. Top wins over bottom and right wins over left.
     * Percentages are taken of the ad size minus half the button size. For example, an ad 1000 px
     * tall with a 100 px button gives 950, so "top":"10%" becomes a 95 px margin.
     */
    private RelativeLayout.LayoutParams buildSkipLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int heightValue = this.adHeight;
        int widthValue = this.adWidth;
        if (this.skipView != null) {
            heightValue -= this.skipView.height / 2;
            widthValue -= this.skipView.width / 2;
            int top = zeroValue;
            int left = zeroValue;
            int right = zeroValue;
            int bottom = zeroValue;

            String positionKey = "skipButtonPosition";
            if (this.displayAd) {
                positionKey = "closeDisplayButtonPosition";
            }
            if (this.settingsMap.containsKey(positionKey)) {
                try {
                    String position = this.settingsMap.get(positionKey);
                    JSONObject pos = new JSONObject(position);
                    if (pos.has("top")) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        top = parseMarginValue(pos.getString("top").trim(), heightValue);
                    } else if (pos.has("bottom")) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        bottom = parseMarginValue(pos.getString("bottom").trim(), heightValue);
                    }
                    if (pos.has("right")) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        right = parseMarginValue(pos.getString("right").trim(), widthValue);
                    } else if (pos.has("left")) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        left = parseMarginValue(pos.getString("left").trim(), widthValue);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // Margins go on the skip view's inner web container. The outer container only receives
            // the alignment rules.
            RhythmSkipView view = this.skipView;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.width, view.height);
            params.setMargins(left, top, right, bottom);
            view.webContainer.setLayoutParams(params);
            view.requestLayout();
        }

        return layoutParams;
    }

    /**
     * Same scheme as the skip layout, driven by the countDownTimerPosition setting, with
     * percentages taken of the ad size minus half the timer view's size.
     */
    private RelativeLayout.LayoutParams buildTimerLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int heightValue = this.adHeight;
        int widthValue = this.adWidth;
        if (this.timerView != null) {
            heightValue -= this.timerView.height / 2;
            widthValue -= this.timerView.width / 2;

            int top = zeroValue;
            int left = zeroValue;
            int right = zeroValue;
            int bottom = zeroValue;

            if (this.settingsMap.containsKey("countDownTimerPosition")) {
                try {
                    String position = this.settingsMap.get("countDownTimerPosition");
                    JSONObject pos = new JSONObject(position);
                    if (pos.has("top")) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        top = parseMarginValue(pos.getString("top").trim(), heightValue);
                    } else if (pos.has("bottom")) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        bottom = parseMarginValue(pos.getString("bottom").trim(), heightValue);
                    }
                    if (pos.has("right")) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        right = parseMarginValue(pos.getString("right").trim(), widthValue);
                    } else if (pos.has("left")) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        left = parseMarginValue(pos.getString("left").trim(), widthValue);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            RhythmTimerView view = this.timerView;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.width, view.height);
            params.setMargins(left, top, right, bottom);
            view.webContainer.setLayoutParams(params);
            view.requestLayout();
        }

        return layoutParams;
    }

    /**
     * A "px" number is used as raw pixels ("12px" gives 12). Otherwise a "%" is stripped and the
     * value is taken as a percentage: "5%" of 950 gives 47 after truncation. Non-numeric text
     * makes the parse methods throw NumberFormatException.
     */
    private static int parseMarginValue(String size, int percentageValue) {
        int val = 0;
        if (size.contains("px")) {
            size = size.replace("px", "");
            if (!DeviceUtils.isBlank(size)) {
                val = Integer.parseInt(size);
            }
        } else {
            size = size.replace("%", "");
            if (!DeviceUtils.isBlank(size)) {
                val = (int) (percentageValue * (Double.parseDouble(size) / 100f));
            }
        }

        return val;
    }

    /**
     * Both the Timer and its task are cancelled and dropped, because a cancelled Timer or
     * TimerTask cannot be scheduled again. The start methods then create fresh ones.
     */
    final void stopRemainingTimeTimer() {
        if (this.remainingTimeTimer != null) {
            this.remainingTimeTimer.cancel();
            this.remainingTimeTimer = null;
        }
        if (this.remainingTimeTask != null) {
            this.remainingTimeTask.cancel();
            this.remainingTimeTask = null;
        }
    }

    /**
     * Video ads only. Any running heartbeat is stopped first, then the flags are reset and the
     * task is scheduled. The first tick comes after the delay and later ticks every
     * heartbeatTimeoutMillis, which must be positive because Timer rejects a period of zero or
     * less.
     */
    void scheduleHeartbeat(int delay) {
        if (!this.displayAd) {
            stopHeartbeat();
            this.heartbeatEnabled = true;
            this.bridgeAlive = true;
            if (this.heartbeatTimer == null) {
                this.heartbeatTimer = new Timer();
            }
            if (this.heartbeatTask == null) {
                this.heartbeatTask = new HeartbeatTask();
            }
            this.heartbeatTimer.schedule(this.heartbeatTask, delay, this.heartbeatTimeoutMillis);
        }
    }

    /**
     * Clearing heartbeatEnabled stops a tick that is already running from sending another
     * heartbeat. Setting bridgeAlive to true keeps a later restart from starting on a
     * missed-heartbeat state.
     */
    private void stopHeartbeat() {
        this.heartbeatEnabled = false;
        this.bridgeAlive = true;
        if (this.heartbeatTimer != null) {
            this.heartbeatTimer.cancel();
            this.heartbeatTimer = null;
        }
        if (this.heartbeatTask != null) {
            this.heartbeatTask.cancel();
            this.heartbeatTask = null;
        }
    }

    /**
     * Cancels the repeating playing check. This is called before pausing and before rescheduling
     * it on resume.
     */
    final void stopPlayingCheck() {
        if (this.playingCheckTimer != null) {
            this.playingCheckTimer.cancel();
            this.playingCheckTimer = null;
        }
        if (this.playingCheckTask != null) {
            this.playingCheckTask.cancel();
            this.playingCheckTask = null;
        }
    }

    /**
     * Hides the timer first and shows it again only while timerShown is true. It does nothing
     * before the timer container exists.
     */
    final void updateTimerVisibility() {
        if (this.timerContainer != null) {
            this.timerContainer.setVisibility(View.GONE);
            if (this.timerShown) {
                this.timerContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fires the "view" event right away, then does the rest on the UI thread, only when the ad is
     * not already playing. The impression and its tracking URLs are sent once per instance, even
     * if playback starts again after a pause.
     */
    public final void startAdPlayback(final String eventUrl) {
        this.ad.fireSimpleEvent("view");
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                if (RhythmVideoAdInternal.this.playState != PlayState.statePlaying) {
                    // The data request is queued behind this runnable, so adStarted is already
                    // true when the page's reply reaches getDisplayAdData. That reply then loads
                    // the display creative.
                    if (RhythmVideoAdInternal.this.displayAd) {
                        ((Activity) RhythmVideoAdInternal.this.getContext()).runOnUiThread(new Runnable() {
                            public final void run() {
                                RhythmVideoAdInternal.this.evaluateScript(RhythmVideoAdInternal.this.displayAdDataScript);
                            }
                        });
                    }
                    RhythmVideoAdInternal.this.ad.addLayoutListener();
                    RhythmVideoAdInternal.this.playState = PlayState.statePlaying;
                    RhythmVideoAdInternal.this.adStarted = true;
                    RhythmVideoAdInternal.this.fireEvent(RhythmEvent.AdStarted, eventUrl);
                    RhythmVideoAdInternal.this.timeoutActive = false;
                    // Playback has started, so the pending start-ad timeout is disarmed and
                    // cancelled.
                    RhythmVideoAdInternal.this.resetTimeouts();
                    if (!RhythmVideoAdInternal.this.impressionSent) {
                        RhythmVideoAdInternal.this.impressionSent = true;
                        RhythmVideoAdInternal.this.fireEvent(RhythmEvent.AdImpression, eventUrl);
                        RhythmVideoAdInternal.this.trackEvent("Impression");
                        RhythmVideoAdInternal.this.trackEvent("creativeView");
                    }
                    RhythmVideoAdInternal.this.relayout();
                    RhythmVideoAdInternal.this.evaluateScript(RhythmVideoAdInternal.this.skippableStateScript);
                    // Inline display ads never show the close/skip button. Interstitial display
                    // ads keep whatever the skippable-state reply decides.
                    if (!RhythmVideoAdInternal.this.interstitialMode && RhythmVideoAdInternal.this.displayAd) {
                        RhythmVideoAdInternal.this.skipEnabled = false;
                    }
                    ((Activity) RhythmVideoAdInternal.this.getContext()).runOnUiThread(new Runnable() {
                        public final void run() {
                            RhythmVideoAdInternal.this.updateSkipVisibility();
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts to the UI thread so that bridge and timer threads can call it. The container is
     * visible when skipping is both enabled and past its delay, or when an expanded/resized ad
     * needs its close control.
     */
    final void updateSkipVisibility() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (RhythmVideoAdInternal.this.skipContainer != null) {
                    if ((RhythmVideoAdInternal.this.skipEnabled && RhythmVideoAdInternal.this.skipDelayPassed) || RhythmVideoAdInternal.this.expandedCloseVisible) {
                            RhythmVideoAdInternal.this.skipContainer.setVisibility(View.VISIBLE);
                    } else {
                        RhythmVideoAdInternal.this.skipContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Pauses the ad, queues click tracking unless doNotTrack is set, then opens the URL by scheme.
     * tel opens the dialer. mailto opens a send intent. market URLs, and Play store hosts on
     * devices older than KITKAT, open with ACTION_VIEW. Everything else opens in the SDK
     * landing-page activity.
     */
    private void openClickThrough(final String properUrl, final boolean doNotTrack) {
        onPaused("");
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public final void run() {
                if (!doNotTrack) {
                    RhythmVideoAdInternal.this.trackEvent("ClickTracking");
                }
            }
        });
        Intent i = new Intent(this.context, BrameNoAdActivity.class);
        String scheme = AdUrlParser.getScheme(properUrl);
        String host = AdUrlParser.getHost(properUrl);

        if (scheme.equals("tel")) {
            Intent call = new Intent(Intent.ACTION_DIAL);
            call.setData(Uri.parse(properUrl));
            call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(call);
            onExternalAppOpened();
        } else if (scheme.equals("mailto")) {
            if (MailTo.isMailTo(properUrl)) {
                MailTo mailTo = MailTo.parse(properUrl);
                // Used only in the log message when no mail app can handle the send intent.
                String uri = String.format("mailto:%s", properUrl);
                Intent mailer = new Intent(Intent.ACTION_SEND);
                mailer.setType("plain/text");
                mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                mailer.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                mailer.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                mailer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    this.context.startActivity(mailer);
                } catch (ActivityNotFoundException ex) {
                    AdLog.logMessage(new StringBuilder("Sorry, mail is not enabled on this device =====").append(uri).toString());
                }
            } else {
                AdLog.logMessage(new StringBuilder("Not a valid email =====").append(properUrl).toString());
            }
            onExternalAppOpened();
        } else {
            // && binds tighter than ||, so a market: URL is always tried externally, while the
            // Play store hosts are tried this way only below KITKAT. If no app can handle the
            // intent, the URL falls through to the landing page.
            if (scheme.equals("market") || (host.equals("play.google.com") || host.equals("market.android.com")) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                try {
                    this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(properUrl)));
                    onExternalAppOpened();
                    return;
                } catch (ActivityNotFoundException ignored) {
                }
            }
            // Only one landing page at a time. The activity receives type 2, the URL and an
            // ArgumentStore key for this view, and resumeAd clears the flag.
            if (!this.landingPageOpen) {
                this.landingPageOpen = true;
                i.putExtra("activityType", 2);
                i.putExtra("url", properUrl);
                i.putExtra("ipckey", ArgumentStore.store(this));
                this.getContext().startActivity(i);
                this.fireEvent(RhythmEvent.AdOpenedLandingPage, "sdk://customEvent");
            }
        }

    }

    private void onExternalAppOpened() {
        fireEvent(RhythmEvent.AdOpenedExternalApp, "sdk://customEvent");
    }

    /**
     * Looks up per-event ConfigGroup settings in AdSettings.vastTrackingHeaders. When there is no
     * entry or no header table, it returns an empty map.
     */
    private static HashMap<String, ConfigGroup> getTrackingMap(String event) {
        HashMap allGroups = AdSettings.vastTrackingHeaders;
        HashMap<String, ConfigGroup> trackingMap = new HashMap<>();
        if (allGroups != null && allGroups.containsKey(event)) {
            trackingMap = (HashMap<String, ConfigGroup>) allGroups.get(event);
        }

        return trackingMap;
    }

    /**
     * Tracking requests are sent from the shared background executor so the calling thread is not
     * blocked. A null URL list sends nothing.
     */
    private void trackUrls(Iterable<String> urls, HashMap<String, ConfigGroup> trackingMap) {

        AdRequester helper = new AdRequester(this.context);
        if (urls != null) {
            BackgroundExecutor.instance.submit(new RemoteFetchTask(helper, urls, trackingMap, ad));
        }
    }

    /**
     * Sends the current media's tracking URLs for the event and marks quartile progress in
     * eventFired: index 0 firstQuartile, 1 midpoint, 2 thirdQuartile, 3 complete. It does nothing
     * when there is no current media.
     */
    final void trackEvent(String event) {
        VideoSession media = (VideoSession) this.mediaResponse.getCurrentMedia();
        if (media != null) {
            HashMap<String, ConfigGroup> trackingMap = getTrackingMap(event);
            trackUrls(media.getUrlsForEvent(event), trackingMap);

            if (event.equals("firstQuartile")) {
                media.eventFired[0] = true;
            } else if (event.equals("midpoint")) {
                media.eventFired[1] = true;
            } else if (event.equals("thirdQuartile")) {
                media.eventFired[2] = true;
            } else if (event.equals("complete")) {
                media.eventFired[3] = true;
            }
        }
    }

    /**
     * Runs on the UI thread and disarms any timeout. The error path runs unless the request was
     * cancelled. A non-error stop finishes only once and only after the ad has started. A
     * cancelled request in the error state falls through and, if the ad had started, finishes as a
     * plain stop.
     */
    final void onAdStopped(final String eventUrl) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                RhythmVideoAdInternal.this.timeoutActive = false;
                if (RhythmVideoAdInternal.this.playState == PlayState.stateError && !RhythmVideoAdInternal.this.ad.requestCancelled) {
                    // NO_AD is not sent to the creative's Error tracking URLs. Every other error
                    // code is.
                    if (!RhythmVideoAdInternal.this.lastErrorCode.trim().equals(AdError.NO_AD.toString())) {
                        RhythmVideoAdInternal.this.trackEvent("Error");
                    }
                    String errorCode = RhythmVideoAdInternal.this.lastErrorCode;
                    String url;
                    // Without page-supplied parameters, an error URL is built from lastErrorCode
                    // alone. Otherwise the page's own onAdError URL is reported unchanged.
                    if (RhythmVideoAdInternal.this.errorParams == null || RhythmVideoAdInternal.this.errorParams.isEmpty()) {
                        RhythmVideoAdInternal.this.errorParams = new HashMap<>();
                        RhythmVideoAdInternal.this.errorParams.put("errorCode", errorCode);
                        url = "sdk://customEvent" + AdUrlParser.buildQueryString(RhythmVideoAdInternal.this.errorParams);
                    } else {
                        url = RhythmVideoAdInternal.this.errorEventUrl;
                    }

                    RhythmVideoAdInternal.this.finishAd(RhythmEvent.AdError, url);
                    return;
                }

                if (RhythmVideoAdInternal.this.playState != PlayState.stateStopped && RhythmVideoAdInternal.this.adStarted) {
                    RhythmVideoAdInternal.this.playState = PlayState.stateStopped;
                    RhythmVideoAdInternal.this.finishAd(RhythmEvent.AdStopped, eventUrl);
                }
            }
        });
    }

    /**
     * Reports the final event, puts back the orientation saved at start and then the current
     * screen orientation, stops all timers, requests transient audio focus and stops location
     * updates. If the ad still holds its video view, it releases the views and the WebView, stores
     * the result on the ad, and either closes the ad activity or notifies directly.
     */
    private void finishAd(RhythmEvent event, String url) {
        this.ad.removeLayoutListener();
        this.sendEvent(event.name(), url);
        DeviceUtils.setOrientation((Activity) this.context, this.activityOrientation);
        DeviceUtils.setOrientation((Activity) this.context, DeviceUtils.getScreenOrientation((Activity) this.context));
        this.stopRemainingTimeTimer();
        this.stopHeartbeat();
        this.resetTimeouts();
        AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(new AudioFocusListener(this), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        this.ad.stopLocationUpdates();
        HashMap<String, String> params = AdUrlParser.parseQueryParams(url);
        if (ad.videoAdView != null) {
            ad.noAdReceived = false;
            // Counts as "no ad received" only for an AdError whose errorCode parameter is NO_AD
            // and when the campaign allows auto-retry.
            if (BrameNoAd.isAutoRetry(ad.campaignIndex) && event == RhythmEvent.AdError && params.containsKey("errorCode")
                    && params.get("errorCode").equals(AdError.NO_AD.name())) {
                ad.noAdReceived = true;
            }
            ad.removeLayoutListener();
            ad.finishParams = params;
            ad.finishEvent = event;
            ad.removeAllViews();
            ad.adContent = null;
            RhythmVideoAdInternal adView = ad.videoAdView;
            // The WebView is destroyed and every view reference is set to null. Scripts queued
            // after this point find webView null and are skipped.
            adView.webView.destroy();
            adView.webView = null;
            adView.skipView = null;
            adView.timerView = null;
            adView.skipContainer = null;
            adView.timerContainer = null;
            ad.videoAdView = null;
            // Settings are kept when a NO_AD result will be retried, so the retry reuses them.
            if (!ad.noAdReceived) {
                AdSettings.reset();
            }
            // When an ad activity hosts the ad, it is closed and notifyFinished is not called
            // here. finishEvent and finishParams were stored on the ad beforehand.
            if (ad.adActivity != null) {
                ad.adActivity.closeActivity();
                return;
            }
            ad.notifyFinished(event, params);
        }

    }

    /**
     * Serves a WebView request from a mapped URL. The first stored key that the request URL
     * contains wins: a key "clip.mp4" matches any URL containing that text. MIME type and encoding
     * are left empty. A bad URL or read failure is logged and null is returned, so the WebView
     * loads the original.
     */
    private WebResourceResponse interceptRequest(String url) {
        WebResourceResponse response = null;
        String mappedUrl = "";
        try {
            boolean hasMatch = false;
            if (this.urlMappings.size() > 0) {
                for (String re : this.urlMappings.keySet()) {
                    if (url.contains(re)) {
                        hasMatch = true;
                        mappedUrl = this.urlMappings.get(re);
                        break;
                    }
                }
            }
            if (hasMatch) {
                response = new WebResourceResponse("", "", new URL(mappedUrl).openStream());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Runs on the UI thread. It replaces the ad-loaded timeout with the start-ad timeout
     * (START_AD_TIMEOUT_ERROR, from the startAdTimeoutSeconds setting), hides the skip and timer
     * overlays, shows the ad container, and only then asks the page to start and fires AdLoaded.
     */
    private void onAdLoaded(final String eventUrl) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                RhythmVideoAdInternal.this.timeoutActive = false;
                // timeoutActive is cleared while the old timeout is cancelled and set again so
                // that the new start-ad timeout can fire.
                RhythmVideoAdInternal.this.resetTimeouts();
                RhythmVideoAdInternal.this.timeoutActive = true;
                ((Activity) RhythmVideoAdInternal.this.getContext()).runOnUiThread(new Runnable() {
                    public final void run() {
                        if (RhythmVideoAdInternal.this.skipContainer != null) {
                            RhythmVideoAdInternal.this.skipContainer.setVisibility(View.GONE);
                        }
                        if (RhythmVideoAdInternal.this.timerContainer != null) {
                            RhythmVideoAdInternal.this.timerContainer.setVisibility(View.GONE);
                        }
                    }
                });
                ((Activity) RhythmVideoAdInternal.this.getContext()).runOnUiThread(new Runnable() {
                    public final void run() {
                        RhythmVideoAdInternal.this.adContainer.setVisibility(View.VISIBLE);
                    }
                });
                RhythmVideoAdInternal.this.lastErrorCode = AdError.START_AD_TIMEOUT_ERROR.toString();
                if (RhythmVideoAdInternal.this.timeoutTimer == null) {
                    RhythmVideoAdInternal.this.timeoutTimer = new Timer();
                }
                if (RhythmVideoAdInternal.this.timeoutTask == null) {
                    RhythmVideoAdInternal.this.timeoutTask = new TimeoutTask();
                }
                RhythmVideoAdInternal.this.timeoutTimer.schedule(RhythmVideoAdInternal.this.timeoutTask, (int) Double.parseDouble(RhythmVideoAdInternal.this.settingsMap.get("startAdTimeoutSeconds")));
                ((Activity) RhythmVideoAdInternal.this.getContext()).runOnUiThread(new Runnable() {
                    public final void run() {
                        RhythmVideoAdInternal.this.evaluateScript(RhythmVideoAdInternal.this.startAdScript);
                        RhythmVideoAdInternal.this.fireEvent(RhythmEvent.AdLoaded, eventUrl);
                    }
                });
            }
        });
    }

    /**
     * Handles each URL the page sends through onBridgeCalls. For display ads, matching trackers
     * fire first, then the parsed event type selects the action. A URL with no recognised event
     * type does nothing.
     */
    public final void handleBridgeCall(final String eventUrl) {
        String scheme, host;

        AdUrlParser.AdEventType eventType = AdUrlParser.parseEventFromUrl(eventUrl);
        if (eventType != null) {
            if (this.displayAd && !DeviceUtils.isBlank(eventUrl)) {
                scheme = AdUrlParser.getScheme(eventUrl);
                host = AdUrlParser.getHost(eventUrl);

                if (this.trackingEvents.containsKey(host)) {
                    DisplayEventTracker tracker = this.trackingEvents.get(host);
                    if (scheme.equalsIgnoreCase("mraid") || scheme.equalsIgnoreCase("vpaid")) {
                        // An alwaysTrack tracker fires on every matching call. Any other tracker
                        // fires once, on the call that switches it to enabled.
                        if (tracker.alwaysTrack || (!tracker.alwaysTrack && !tracker.enabled)) {
                            tracker.enabled = true;
                            this.trackingEvents.put(host, tracker);
                            trackUrls(tracker.urls, new HashMap<String, ConfigGroup>());
                        }
                    }
                }
            }
        }
        if (eventType == null) {
            return;
        }

        String adType;
        String duration;

        switch (eventType) {
            // The load URL is remembered for the display-data reply. A display adType swaps in the
            // display close button. Unless the request was cancelled, a video ad proceeds straight
            // to onAdLoaded, while a display ad first fetches its data and reaches onAdLoaded
            // through getDisplayAdData.
            case onAdLoaded:
                this.adLoadedUrl = eventUrl;
                adType = AdUrlParser.getQueryParam(eventUrl, "adType");
                duration = AdUrlParser.getQueryParam(eventUrl, ExtraKeys.adDurationKey);
                if (!DeviceUtils.isBlank(adType) && adType.equalsIgnoreCase(this.displayType)) {
                    displayAd = true;
                    ((Activity) this.getContext()).runOnUiThread(new Runnable() {
                        public final void run() {
                            RhythmVideoAdInternal.this.setupCloseButton();
                        }
                    });
                }

                if (!DeviceUtils.isBlank(duration)) {
                    AdSettings.putExtra("duration", duration);
                }

                if (!this.ad.requestCancelled) {
                    if (this.displayAd) {
                        this.evaluateScript(this.displayAdDataScript);
                    } else {
                        this.onAdLoaded(eventUrl);
                    }
                }
                break;
            case onAdStarted:
                this.startAdPlayback(eventUrl);
                break;
            case onAdImpression:
                ((Activity) this.getContext()).runOnUiThread(new Runnable() {
                    public final void run() {
                        RhythmVideoAdInternal.this.trackEvent("Impression");
                        RhythmVideoAdInternal.this.trackEvent("creativeView");
                    }
                });
                break;
            case onAdVideoStart:
                ((Activity) this.getContext()).runOnUiThread(new StartTask(this, eventUrl));
                break;
            // Starts remaining-time polling and the skip delay task. A paused ad is marked
            // resumed, and the heartbeat restarts with its first tick one period away.
            case onAdPlaying:
                ((Activity) this.getContext()).runOnUiThread(new Runnable() {
                    public final void run() {
                        RhythmVideoAdInternal.this.updateSkipVisibility();
                        RhythmVideoAdInternal.this.startRemainingTimeTimer();
                        new SkippableDelayTask(RhythmVideoAdInternal.this).run();
                    }
                });
                if (this.playState == PlayState.statePaused) {
                    ((Activity) this.getContext()).runOnUiThread(new ResumeTask(this, eventUrl));
                }
                this.scheduleHeartbeat(this.heartbeatTimeoutMillis);
                break;
            case onAdVideoFirstQuartile:
                ((Activity) this.getContext()).runOnUiThread(new FirstQuartileTask(this, eventUrl));
                break;
            case onAdVideoMidpoint:
                ((Activity) this.getContext()).runOnUiThread(new MidpointTask(this, eventUrl));
                break;
            case onAdVideoThirdQuartile:
                ((Activity) this.getContext()).runOnUiThread(new ThirdQuartileTask(this, eventUrl));
                break;
            case onAdVideoComplete:
                ((Activity) this.getContext()).runOnUiThread(new CompleteTask(this, eventUrl));
                break;
            // Stores the page's error URL and parameters for onAdStopped. The stored code defaults
            // to AD_ERROR when the page gave none.
            case onAdError:
                this.errorEventUrl = eventUrl;
                this.lastErrorCode = AdUrlParser.getQueryParam(eventUrl, "errorCode");
                this.playState = PlayState.stateError;
                this.errorParams = AdUrlParser.parseQueryParams(eventUrl);
                if (DeviceUtils.isBlank(this.lastErrorCode)) {
                    this.lastErrorCode = AdError.AD_ERROR.toString();
                }

                this.onAdStopped("");
                break;
            case onAdStopped:
                this.onAdStopped(eventUrl);
                break;
            // Heartbeats stop because the ad is about to pause. doNotTrack applies only to the
            // literal "true". The url parameter is used only when the player handles the click or
            // the ad is a display ad; otherwise openClickThrough receives an empty string.
            case open:
            case onAdClickThru:
                this.stopHeartbeat();
                String doNotTrackParam = AdUrlParser.getQueryParam(eventUrl, "doNotTrack");
                final boolean doNotTrack = !DeviceUtils.isBlank(doNotTrackParam) && doNotTrackParam.equalsIgnoreCase("true");

                this.onClickThrough(eventUrl);

                String playerHandles = AdUrlParser.getQueryParam(eventUrl, "playerHandles");
                final boolean handledByPlayer = !DeviceUtils.isBlank(playerHandles) && Boolean.parseBoolean(playerHandles);
                final String properUrl = (handledByPlayer || this.displayAd) && AdUrlParser.getQueryParam(eventUrl, "url") != null ? AdUrlParser.getQueryParam(eventUrl, "url") : "";

                this.openClickThrough(properUrl, doNotTrack);
                break;
            case onAdPaused:
                this.stopHeartbeat();
                this.onPaused(eventUrl);
                break;
            case onAdExtVibrate:
                this.sendBridgeEvent(eventType.toString(), eventUrl);
                // The page sends the duration in seconds, so a dur of 0.5 becomes a 500 ms
                // vibration. The vibrator is used only when the host app holds the VIBRATE
                // permission and the device has one, and it is kept so endAd can cancel it.
                final long vibrateMillis = (long) (Double.parseDouble(AdUrlParser.getQueryParam(eventUrl, "dur")) * 1000f);

                boolean hasPermission = this.context.getPackageManager().checkPermission(Manifest.permission.VIBRATE, this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
                boolean exists = false;
                if (hasPermission) {
                    this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
                    exists = this.vibrator.hasVibrator();
                }

                if (exists && vibrator != null) {
                    this.vibrator.vibrate(vibrateMillis);
                }
                break;
            // Shows the new duration on the countdown view before the event is fired.
            case onAdDurationChange:
                final String newDuration = AdUrlParser.getQueryParam(eventUrl, "duration");
                ((Activity) this.getContext()).runOnUiThread(new Runnable() {
                    public final void run() {
                        if (RhythmVideoAdInternal.this.timerView != null) {
                            RhythmVideoAdInternal.this.timerView.updateRemainingTime(newDuration);
                        }
                        RhythmVideoAdInternal.this.fireEvent(RhythmEvent.AdDurationChange, eventUrl);
                    }
                });
                break;
            case onAdRemainingTimeChange:
                this.fireEvent(RhythmEvent.AdRemainingTimeChange, eventUrl);
                break;
            // Follows the same rule as applySkippableState: the page can change skipEnabled only
            // while the settings show a skip button.
            case onAdSkippableStateChange:
                String skippable = AdUrlParser.getQueryParam(eventUrl, ExtraKeys.skippableKey);
                if (this.isSkipEnabled()) {
                    this.skipEnabled = Boolean.parseBoolean(skippable);
                    this.updateSkipVisibility();
                }

                this.fireEvent(RhythmEvent.AdSkippableStateChange, eventUrl);
                break;
            // The page can hide the countdown, but cannot show it again once it is hidden.
            case onAdExtCountDownTimerVisible:
                this.sendBridgeEvent(eventType.toString(), eventUrl);
                if (this.timerShown) {
                    this.timerShown = Boolean.parseBoolean(AdUrlParser.getQueryParam(eventUrl, "visibility"));
                    this.updateTimerVisibility();
                }
                break;
            case onAdSizeChange:
                this.ad.addLayoutListener();
                break;
            // keys is a comma-separated list of names in the mapUrlRequests setting. Each name
            // maps to a JSON array of [substring to match, URL to serve instead], which
            // interceptRequest then uses. Names not in the setting, or an invalid setting, are
            // skipped.
            case onAdExtMapURLRequest:
                this.sendBridgeEvent(eventType.toString(), eventUrl);
                String[] keys = AdUrlParser.getQueryParam(eventUrl, "keys").trim().split(",");

                for (String key : keys) {
                    if (this.settingsMap.containsKey("mapUrlRequests")) {
                        try {
                            JSONObject map = new JSONObject(this.settingsMap.get("mapUrlRequests"));
                            if (map.has(key)) {
                                JSONArray values = map.getJSONArray(key);
                                String remote = values.getString(0).trim();
                                String local = values.getString(1).trim();
                                this.urlMappings.put(remote, local);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            // Removes the mapping whose match substring is the first entry of each named array.
            // Names not in the setting are ignored.
            case onAdExtUnMapURLRequest:
                this.sendBridgeEvent(eventType.toString(), eventUrl);
                keys = AdUrlParser.getQueryParam(eventUrl, "keys").trim().split(",");

                for (String key : keys) {
                    if (this.settingsMap.containsKey("mapUrlRequests")) {
                        try {
                            JSONObject map = new JSONObject(this.settingsMap.get("mapUrlRequests"));
                            if (map.has(key)) {
                                JSONArray values = map.getJSONArray(key);
                                String remote = values.getString(0).trim();
                                this.urlMappings.remove(remote);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            case onAdExtTapToSMS:
                // Commas in the recipient list are replaced with semicolons, so "111,222" becomes
                // "111;222" in the address extra.
                String to = AdUrlParser.getQueryParam(eventUrl, "to").replace(",", ";");
                String message = AdUrlParser.getQueryParam(eventUrl, "message");

                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                try {
                    smsIntent.setData(Uri.parse("smsto:"));
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", to);
                    smsIntent.putExtra("sms_body", message);
                    this.context.startActivity(smsIntent);
                } catch (ActivityNotFoundException e) {
                    AdLog.logMessage(new StringBuilder("SMS faild, please try again later.").append(eventUrl).toString());
                }
                this.sendBridgeEvent(eventType.toString(), eventUrl);
                break;
            // Expand and resize are honoured only from DEFAULT. Requests that arrive before the
            // display page has loaded, or while already expanded or resized, are dropped.
            case expand:
                if (this.expandState == ExpandState.DEFAULT) {
                    ((Activity)this.getContext()).runOnUiThread(new Runnable() {


                        public final void run() {
                            RhythmVideoAdInternal.this.expandAd(eventUrl);
                        }
                    });

                }
                break;
            case resize:
                if (this.expandState == ExpandState.DEFAULT) {

                    ((Activity) RhythmVideoAdInternal.this.getContext()).runOnUiThread(new Runnable() {
                        public final void run() {
                            RhythmVideoAdInternal.this.resizeAd(eventUrl);
                        }
                    });

                }
                break;
            // From an expanded or resized state, close collapses back to the default layout. From
            // any other state, it tracks "close", fires AdClosed and ends the ad.
            case close:
                if (this.expandState != ExpandState.EXPANDED && this.expandState != ExpandState.RESIZED) {
                    RhythmVideoAdInternal.this.trackEvent("close");
                    RhythmVideoAdInternal.this.fireEvent(RhythmEvent.AdClosed, eventUrl);
                    RhythmVideoAdInternal.this.endAd();
                } else {
                    RhythmVideoAdInternal.this.collapseAd(eventUrl);
                }
                break;
            // Pauses the ad and opens the SDK activity with type 3, passing the whole event URL
            // and an ArgumentStore key for this view.
            case playVideo:
                RhythmVideoAdInternal.this.pauseAd();
                Intent intent = new Intent(RhythmVideoAdInternal.this.context, BrameNoAdActivity.class);
                intent.putExtra("url", eventUrl);
                intent.putExtra("activityType", 3);
                intent.putExtra("ipckey", ArgumentStore.store(RhythmVideoAdInternal.this));
                RhythmVideoAdInternal.this.getContext().startActivity(intent);
                break;
            // forceOrientation ends up true only when the screen's current orientation matches the
            // requested one (or is reported as -1), and the activity declares that it handles both
            // orientation and screen-size changes itself. Without activity info it is false.
            // applyOrientation then applies the result.
            case setOrientationProperties:
                this.allowOrientationChange = Boolean.parseBoolean(AdUrlParser.getQueryParam(eventUrl, "allowOrientationChange"));
                Orientation requestedOrientation = DeviceUtils.parseOrientation(AdUrlParser.getQueryParam(eventUrl, "forceOrientation"));
                this.forcedOrientation = requestedOrientation.requestedOrientation;
                Activity hostActivity = this.getHostActivity();
                boolean changeOrientation = true;
                ActivityInfo activityInfo = DeviceUtils.getActivityInfo(hostActivity);
                if (null != activityInfo) {
                    int orientation = DeviceUtils.getScreenOrientation(hostActivity);
                    if (-1 != orientation) {
                        changeOrientation = orientation == requestedOrientation.requestedOrientation;
                    }
                    if (changeOrientation) {
                        changeOrientation = (activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0 && (activityInfo.configChanges & ActivityInfo.CONFIG_SCREEN_SIZE) != 0;
                    }
                } else {
                    changeOrientation = false;
                }
                this.forceOrientation = changeOrientation;

                this.applyOrientation();
                break;
            // Interstitial only, and only while the settings allow a close button.
            // useCustomClose=false keeps the button, while true hides it so the creative can draw
            // its own.
            case useCustomClose:
                if (this.isSkipEnabled() && this.interstitialMode) {
                    this.skipEnabled = AdUrlParser.getQueryParam(eventUrl, RhythmVideoAdInternal.this.customCloseKey).equals("false");
                }
                this.updateSkipVisibility();
                break;
            // A repeated skip is ignored because skipAd sets stateSkipped.
            case onAdSkipped:
                if (this.playState != PlayState.stateSkipped) {
                    this.skipAd(eventUrl);
                }
                break;
            // A back press skips only while the skip/close button is visible and enabled and the
            // back button has not been disabled.
            case onDeviceBackButtonPressed:
                if (this.skipContainer != null && this.skipContainer.getVisibility() == View.VISIBLE && this.skipEnabled) {
                    if (this.skipContainer != null && skipContainer.getVisibility() == View.VISIBLE && this.skipEnabled && this.backButtonEnabled) {
                        this.fireEvent(RhythmEvent.DeviceBackButtonPressed, this.backButtonUrl);
                        this.skipAd("");
                    }
                }
                break;
            case onAdUserClose:
                this.closeByUser();
                break;
            // trackingKey selects the header settings for the single URL the page reports. With a
            // blank url nothing is fetched, but the bridge event is still reported.
            case onAdExtFireTrackingUrl:
                String reportedUrl = AdUrlParser.getQueryParam(eventUrl, "url");
                String key = AdUrlParser.getQueryParam(eventUrl, "trackingKey");

                HashMap<String, ConfigGroup> trackingMap = new HashMap<>();
                if (!DeviceUtils.isBlank(reportedUrl)) {
                    if (!DeviceUtils.isBlank(key)) {
                        trackingMap = getTrackingMap(key);
                    }
                    ArrayList<String> urls = new ArrayList<>();
                    urls.add(reportedUrl.trim());

                    trackUrls(urls, trackingMap);
                }

                this.sendBridgeEvent(eventType.toString(), eventUrl);
                break;
            // Queries the skippable state and remaining time again, so the overlays catch up with
            // the player's current state.
            case available:
                ((Activity) this.getContext()).runOnUiThread(new Runnable() {
                    public final void run() {
                        RhythmVideoAdInternal.this.evaluateScript(skippableStateScript);
                        RhythmVideoAdInternal.this.evaluateScript(remainingTimeScript);
                    }
                });
                break;
            default:
                break;
        }
    }

    private void onClickThrough(String eventUrl) {
        this.fireEvent(RhythmEvent.AdClickThru, eventUrl);
    }

    /**
     * The close control shows unless the request passes a useCustomClose value other than "false".
     * Location and original orientation are captured before expandState becomes EXPANDED, because
     * saveOriginalOrientation does nothing once the ad is expanded and applyOrientation needs the
     * new state.
     */
    private void expandAd(String eventUrl) {
        String useCustomClose = AdUrlParser.getQueryParam(eventUrl, "useCustomClose");
        this.expandedCloseVisible = true;
        if (!DeviceUtils.isBlank(useCustomClose)) {
            this.expandedCloseVisible = useCustomClose.equals("false");
        }
        this.updateSkipVisibility();
        this.captureAdLocation();
        this.saveOriginalOrientation();
        this.expandState = ExpandState.EXPANDED;
        this.applyOrientation();
        this.layoutController = new AdLayoutController(eventUrl, this);
        this.layoutController.layoutAd();
        this.fireEvent(RhythmEvent.AdExpanded, eventUrl);
        this.setActivityBackground(Color.TRANSPARENT);
    }

    /**
     * Unlike expand, orientation is left alone, since applyOrientation excludes RESIZED ads. The
     * state is set before the controller resizes, so later position pushes use the current* keys.
     */
    private void resizeAd(String eventUrl) {
        this.expandedCloseVisible = true;
        this.updateSkipVisibility();
        this.captureAdLocation();
        this.layoutController = new AdLayoutController(eventUrl, this);
        this.expandState = ExpandState.RESIZED;
        this.layoutController.resizeAd(this.context, eventUrl);
        this.fireEvent(RhythmEvent.AdExpanded, eventUrl);
        this.setActivityBackground(Color.TRANSPARENT);
    }

    /**
     * Runs on the UI thread and only when the ad is expanded or resized with a layout controller.
     * It restores orientation, moves the ad view back into its original parent, and pushes the
     * saved default position to the page.
     */
    private void collapseAd(final String eventUrl) {
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {
            public final void run() {
                RhythmVideoAdInternal adInt = RhythmVideoAdInternal.this;

                if (adInt.layoutController != null && adInt.expandState != ExpandState.DEFAULT) {
                    // The original orientation is restored first. If the screen still reports
                    // another orientation and no interstitial orientation change was recorded, the
                    // screen's orientation is kept instead.
                    DeviceUtils.setOrientation(adInt.getHostActivity(), adInt.originalOrientation);
                    int activityOrientation = DeviceUtils.getScreenOrientation(adInt.getHostActivity());
                    if (activityOrientation != adInt.originalOrientation && !adInt.orientationChanged) {
                        DeviceUtils.setOrientation(adInt.getHostActivity(), activityOrientation);
                    }

                    adInt.expandedCloseVisible = false;
                    adInt.updateSkipVisibility();
                    // Set back to DEFAULT before pushAdPosition, so the position is sent with the
                    // default* keys and the 'default' state.
                    adInt.expandState = ExpandState.DEFAULT;
                    AdLayoutController adLayoutController = adInt.layoutController;
                    int width = DeviceUtils.dpToPx(adInt.originWidth, adInt.context);
                    int height = DeviceUtils.dpToPx(adInt.originHeight, adInt.context);
                    ViewGroup rootContainer = adLayoutController.getRootContainer();

                    // When the expand used a separate WebView, that WebView's container is swapped
                    // back out for this ad's own WebView container.
                    if (adLayoutController.useWebView && adLayoutController.webView != null) {
                        RhythmVideoAdInternal adView = adLayoutController.adView;
                        RelativeLayout expandedWebView = adLayoutController.webView.container;
                        adView.overlayFrame.removeView(expandedWebView);
                        adView.overlayFrame.addView(adView.webView.container);
                    }

                    FrameLayout originalContainer = (FrameLayout) adLayoutController.adView.getRootView().findViewById(adLayoutController.containerId);
                    FrameLayout expandFrame = (FrameLayout) adLayoutController.adView.getRootView().findViewById(adLayoutController.overlayId);

                    ViewGroup expandFrameHost = (ViewGroup) originalContainer.getParent();
                    expandFrame.removeView(adLayoutController.adView);
                    rootContainer.removeView(expandFrame);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
                    adLayoutController.adView.setLayoutParams(layoutParams);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    RhythmVideoAdInternal collapsedView = adLayoutController.adView;
                    collapsedView.adContainer.setLayoutParams(params);
                    collapsedView.requestLayout();
                    // The placeholder container's tag is an int[]: the child index for
                    // re-insertion first, then, when present, the left, top, right and bottom
                    // margins.
                    int[] meta = (int[]) originalContainer.getTag();
                    expandFrameHost.addView(adLayoutController.adView, meta[0]);

                    if (meta.length > 1 && adLayoutController.adView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) adLayoutController.adView.getLayoutParams();
                        p.leftMargin = meta[1];
                        p.topMargin = meta[2];
                        p.rightMargin = meta[3];
                        p.bottomMargin = meta[4];
                    }

                    expandFrameHost.removeView(originalContainer);
                    expandFrameHost.invalidate();

                    adInt.fireEvent(RhythmEvent.AdUnExpanded, eventUrl);
                    adInt.pushAdPosition(adInt.getSavedPosition());
                    adInt.setActivityBackground(Color.BLACK);
                }
            }
        });

    }

    private void pushAdPosition(int[] pos) {
        evaluateScript(String.format(mraidStateFormat, expandState.name().toLowerCase(), formatAdPosition(pos)));
    }

    /**
     * Reads skipButtonVisible, or closeDisplayButtonVisible for display ads. A missing key gives
     * false, because Boolean.parseBoolean(null) is false.
     */
    final boolean isSkipEnabled() {
        String skipKey = "skipButtonVisible";
        if (this.displayAd) {
            skipKey = "closeDisplayButtonVisible";
        }

        return Boolean.parseBoolean(this.settingsMap.get(skipKey));
    }

    /**
     * Marks the ad skipped first, so repeated skip calls are ignored. A display ad collapses if
     * needed and closes as a user close. A video ad tracks "skip", tells the page, fires AdSkipped
     * and stops after a delay.
     */
    public final void skipAd(String eventUrl) {
        playState = PlayState.stateSkipped;
        if (displayAd) {
            collapseIfExpanded();
            closeByUser();
        } else {
            trackEvent("skip");
            evaluateScript(skipAdScript);
            fireEvent(RhythmEvent.AdSkipped, eventUrl);
            stopAfterDelay();
        }
    }

    /**
     * Does nothing once stopped. The page is told to stop only once, and never after an error. A
     * display ad is collapsed and marked not viewable instead of receiving stopAd, and the delayed
     * close is started each time this runs before the stop.
     */
    public final void endAd() {
        if (playState != PlayState.stateStopped) {
            if (this.vibrator != null) {
                this.vibrator.cancel();
            }
            if (playState != PlayState.stateError && !this.stopSent) {
                this.stopSent = true;
                String script = stopAdScript;
                if (displayAd) {
                    collapseIfExpanded();
                    script = String.format(viewableFormat, false);
                }
                evaluateScript(script);
            }

            stopAfterDelay();
        }
    }

    final void collapseIfExpanded() {
        if (this.expandState != ExpandState.DEFAULT) {
            this.collapseAd("");
        }
    }

    /**
     * Each call starts a new thread for DelayedCloseTask.
     */
    private void stopAfterDelay() {
        Thread t = new Thread(new DelayedCloseTask(this));
        t.start();
    }

    /**
     * Also blanks lastErrorCode, so every caller that arms a new timeout sets its error code after
     * calling this.
     */
    final void resetTimeouts() {
        this.lastErrorCode = "";
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }
    }

    /**
     * The checks reduce to the ad being in statePlaying. A video ad only asks the page to pause,
     * and the state changes when the page reports onAdPaused.
     */
    public final void pauseAd() {
        if (playState != PlayState.statePaused && playState != PlayState.stateStopped && playState == PlayState.statePlaying) {
            if (displayAd) {
                pauseInPlace();
            } else {
                evaluateScript(pauseAdScript);
            }
        }
    }

    /**
     * Display ads pause by being marked not viewable, without any player call.
     */
    private void pauseInPlace() {
        this.playState = PlayState.statePaused;
        this.setViewable(false);
    }

    private void setViewable(boolean viewable) {
        this.evaluateScript(String.format(viewableFormat, viewable));
    }

     /**
      * Acts only while playing. It sets the resume deadline: with resumeTimeoutMillis 30000, a
      * pause at time T must be resumed before T + 30000. A video ad also cancels the playing
      * check, pauses the player and the countdown, and runs PauseTask on the UI thread.
      */
     private void onPaused(final String eventUrl) {
         if (playState != PlayState.statePaused && playState != PlayState.stateStopped && playState == PlayState.statePlaying) {
             this.resumeTimeoutAt = Calendar.getInstance().getTimeInMillis() + ((long) this.resumeTimeoutMillis);
             if (this.displayAd) {
                 pauseInPlace();
                 return;
             }
             stopPlayingCheck();
             this.playState = PlayState.statePaused;
             evaluateScript(pauseAdScript);
             if (this.timerView != null) {
                 this.timerView.pause();
             }
             ((Activity) getContext()).runOnUiThread(new PauseTask(this, eventUrl));
         }
     }

    /**
     * Closing the landing page fires AdClosedLandingPage. A paused ad resumes only if the resumed
     * flag allows it, and is ended instead once the deadline has passed. A video ad resumes its
     * player and arms the repeating playing check with the adPlayingTimeoutSeconds value.
     */
    public final void resumeAd() {
        if (this.landingPageOpen) {
            this.fireEvent(RhythmEvent.AdClosedLandingPage, "sdk://customEvent");
        }
        this.landingPageOpen = false;
        if (this.playState == PlayState.statePaused && this.resumed) {

            if (Calendar.getInstance().getTimeInMillis() >= this.resumeTimeoutAt) {
                this.endAd();
            } else if (this.displayAd) {
                this.playState = PlayState.statePlaying;
                this.setViewable(true);
            } else {
                this.evaluateScript(this.resumeAdScript);
                int timeoutMillis = (int) Double.parseDouble(this.settingsMap.get("adPlayingTimeoutSeconds"));
                if (!this.displayAd) {
                    this.stopPlayingCheck();
                    if (this.playingCheckTimer == null) {
                        this.playingCheckTimer = new Timer();
                    }
                    if (this.playingCheckTask == null) {
                        this.playingCheckTask = new PlayingCheckTask();
                    }
                    this.playingCheckTimer.schedule(this.playingCheckTask, timeoutMillis, timeoutMillis);
                }
            }
        }

        // Set at the end so that a call blocked by onLoadingStateChanged(false) does not block the
        // next one.
        this.resumed = true;
    }


    /**
     * Scripts always run on the UI thread and are dropped once the WebView is gone. Before KITKAT
     * they go through a javascript: URL; later versions use evaluateJavascript with a callback
     * that ignores the result.
     */
    public final void evaluateScript(final String script) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public final void run() {
                if (webView != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        webView.loadUrl(String.format("javascript:%s", script));
                    } else {
                        RhythmVideoAdInternal.this.webView.evaluateJavascript("javascript:" + script, new EmptyValueCallback(RhythmVideoAdInternal.this));
                    }
                }
            }
        });
    }

    /**
     * A false value makes this resumeAd call skip resuming. True lets a paused ad resume.
     */
    @Override
    public final void onLoadingStateChanged(boolean loading) {
        this.resumed = loading;
        this.resumeAd();
    }

    private void sendEvent(String event, String url) {
        this.ad.reportEvent(event, url);
    }

    /**
     * Drops the first two characters of the event name, so a name starting with "on" is reported
     * without that prefix.
     */
    private void sendBridgeEvent(String event, String url) {
        String suffix = event.substring(2);
        sendEvent(suffix, url);
    }

    /**
     * Reports the event with its URL, then dispatches it to the ad with the URL's parsed query
     * parameters.
     */
    void fireEvent(RhythmEvent event, String url) {
        sendEvent(event.toString(), url);
        HashMap<String, String> params = AdUrlParser.parseQueryParams(url);
        this.ad.dispatchEvent(event, params);
    }

    /**
     * Only interstitial ads forward the colour to the ad activity. Inline ads ignore it.
     */
    private void setActivityBackground(int color) {
        if (this.interstitialMode) {
            ad.sendToActivity(color);
        }
    }

    /**
     * Converts the new margins and size from pixels to dp, stores them as [left, top, width,
     * height] and pushes them to the page.
     */
    protected final void onLayoutChanged(FrameLayout.LayoutParams params) {
        this.adPosition[0] = pxToDp(params.leftMargin);
        this.adPosition[1] = pxToDp(params.topMargin);
        this.adPosition[2] = pxToDp(params.width);
        this.adPosition[3] = pxToDp(params.height);
        this.pushAdPosition(adPosition);
    }

    protected final void applyLayoutParams(FrameLayout.LayoutParams params) {
        this.adContainer.setLayoutParams(params);
        requestLayout();
        onLayoutChanged(params);
    }

    /**
     * Interstitial ads use the ad's own activity when there is one. Otherwise the constructor's
     * context is used.
     */
    private Activity getHostActivity() {
        Activity activity = (Activity) this.context;
        if (this.interstitialMode && this.ad.activity != null) {
            activity = this.ad.activity;
        }

        return activity;
    }

    /**
     * Applies only to display ads that are expanded, or interstitial and not resized. With no
     * forced orientation and changes not allowed, the original orientation is locked. With a
     * forced orientation, it is applied only if setOrientationProperties allowed forcing.
     */
    public final void applyOrientation() {
        if (this.displayAd && (this.expandState == ExpandState.EXPANDED || this.interstitialMode) && this.expandState != ExpandState.RESIZED) {
            this.saveOriginalOrientation();
            if (forcedOrientation == -1 && !allowOrientationChange) {
                DeviceUtils.setOrientation(this.getHostActivity(), originalOrientation);
            } else if (forcedOrientation != -1 && forceOrientation) {
                DeviceUtils.setOrientation(this.getHostActivity(), forcedOrientation);
            }

            // True only for an interstitial in its default state. collapseAd reads it to decide
            // whether to override the restored orientation.
            if (this.expandState != ExpandState.RESIZED && this.expandState != ExpandState.EXPANDED) {
                this.orientationChanged = true;
            }
        }
    }

    /**
     * Skipped while expanded, so the orientation from before the expand is not overwritten by the
     * expanded one.
     */
    final void saveOriginalOrientation() {
        if (this.expandState != ExpandState.EXPANDED) {
            originalOrientation = getActivityOrientation(getHostActivity());
        }
    }

    private static int getActivityOrientation(Activity activity) {
        return DeviceUtils.parseOrientation(DeviceUtils.getOrientationName(activity)).requestedOrientation;
    }

    /**
     * With pos {10, 20, 320, 50} in the default state this gives "defaultX:
     * 10,defaultY:20,defaultWidth:320,defaultHeight:50". Expanded or resized states use current*
     * keys.
     */
    String formatAdPosition(int[] pos) {
        String format = "defaultX: %d,defaultY:%d,defaultWidth:%d,defaultHeight:%d";
        if (this.expandState != ExpandState.DEFAULT) {
            format = "currentX: %d,currentY:%d,currentWidth:%d,currentHeight:%d";
        }

        return String.format(format, pos[0], pos[1], pos[2], pos[3]);
    }

    /**
     * Needs the WebView to exist. Position, size and screen size are all stored in dp.
     */
    final void captureAdLocation() {
        int[] position = new int[2];
        this.webView.getLocationOnScreen(position);
        this.originX = pxToDp(position[0]);
        this.originY = pxToDp(position[1]);
        this.originWidth = this.pxToDp(this.webView.getWidth());
        this.originHeight = this.pxToDp(this.webView.getHeight());
        Point screenSize = DeviceUtils.getScreenSize(this.context);
        this.screenWidth = this.pxToDp(screenSize.x);
        this.screenHeight = this.pxToDp(screenSize.y);
    }

    /**
     * Divides by densityDpi / 160 and truncates. At 480 dpi the factor is 3, so 300 px gives 100
     * dp.
     */
    private int pxToDp(int px) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (px / (dm.densityDpi / 160f));
    }

    /**
     * Returns a new array, so callers cannot change the stored origin.
     */
    final int[] getSavedPosition() {
        int[] pos = new int[4];
        pos[0] = originX;
        pos[1] = originY;
        pos[2] = originWidth;
        pos[3] = originHeight;

        return pos;
    }

    /**
     * For a resized ad, the frame is rebuilt from adPosition in the new screen's pixels. If the
     * right or bottom edge no longer fits, that margin resets to 0. For example, left 300 dp plus
     * width 200 dp at density 2 gives a right edge of 1000 px, so on a 720 px wide screen the left
     * margin becomes 0.
     */
    @Override
    protected final void onConfigurationChanged(Configuration newConfig) {
        if (this.expandState == ExpandState.RESIZED) {
            if (this.expandState == ExpandState.RESIZED) {
                AdLayoutController adLayoutController = this.layoutController;
                int[] position = this.adPosition;
                Context ctx = this.context;

                Point screenSize = DeviceUtils.getScreenSize(ctx);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
                int maxWidth = screenSize.x;
                int maxHeight = screenSize.y;
                int right = DeviceUtils.dpToPx(position[0], ctx) + DeviceUtils.dpToPx(position[2], ctx);
                int bottom = DeviceUtils.dpToPx(position[1], ctx) + DeviceUtils.dpToPx(position[3], ctx);
                params.leftMargin = DeviceUtils.dpToPx(position[0], ctx);
                params.topMargin = DeviceUtils.dpToPx(position[1], ctx);
                params.width = DeviceUtils.dpToPx(position[2], ctx);
                params.height = DeviceUtils.dpToPx(position[3], ctx);

                // Snap back to the screen edge when the resized ad would run off screen
                if (right > maxWidth) {
                    params.leftMargin = 0;
                }

                if (bottom > maxHeight) {
                    params.topMargin = 0;
                }

                ViewGroup group = adLayoutController.getRootContainer();
                FrameLayout resizeFrame = (FrameLayout) adLayoutController.adView.getRootView().findViewById(adLayoutController.overlayId);
                resizeFrame.setLayoutParams(params);
                group.invalidate();
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stacks three layers in the ad container: the frame holding the WebView's container, a hidden
     * close bar at the bottom, and a top overlay that later receives the skip and timer
     * containers. The WebView must already exist. The bar is 50 dp high, so at density 2 it is 100
     * px with a 90 px button.
     */
    FrameLayout createAdContainer() {
        this.adContainer = new FrameLayout(this.context);
        this.overlayFrame = new FrameLayout(this.context);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.overlayFrame.setLayoutParams(frameParams);
        this.overlayFrame.addView(this.webView.container);
        this.adContainer.addView(this.overlayFrame);
        int barHeight;
        if (getResources() != null) {
            barHeight = (int) (50.0F * getResources().getDisplayMetrics().density);
        } else {
            barHeight = 50;
        }
        this.closeButtonBar = new RelativeLayout(this.context);
        this.closeButtonBar.setId(102);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barHeight);
        barParams.gravity = Gravity.BOTTOM;
        this.closeButtonBar.setLayoutParams(barParams);
        this.closeButtonBar.setBackgroundColor(-10987689);
        this.closeButton = new Button(this.context);
        this.closeButton.setId(101);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, barHeight - 10);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.closeButton.setLayoutParams(buttonParams);
        this.closeButton.setText("Close");
        this.closeButtonBar.addView(this.closeButton);
        this.closeButton.setOnClickListener(new CloseClickListener(this));
        this.adContainer.addView(this.closeButtonBar);
        this.closeButtonBar.setVisibility(View.GONE);
        this.overlayLayout = new RelativeLayout(this.context);
        this.overlayLayout.setId(1020);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        overlayParams.gravity = Gravity.TOP;
        this.overlayLayout.setLayoutParams(overlayParams);
        this.adContainer.addView(this.overlayLayout);
        return this.adContainer;
    }

    /**
     * The container starts hidden. updateSkipVisibility decides when it shows.
     */
    private void addSkipContainer() {
        this.skipContainer = new RelativeLayout(this.context);
        this.skipContainer.setId(800);
        this.skipContainer.addView(this.skipView);
        this.overlayLayout.addView(this.skipContainer);
        layoutSkipView();
        this.skipContainer.setVisibility(View.GONE);
    }

    /** Builds the close button again from the closeDisplayButton* settings of a display ad. */
    final void setupCloseButton() {
        // The old container is removed and both references are cleared. A container is added only
        // if SkipButtonSetupTask produces a new skip view.
        this.overlayLayout.removeView(this.skipContainer);
        this.skipView = null;
        this.skipContainer = null;
        new SkipButtonSetupTask(this).run();
        if (this.skipView != null) {
            this.addSkipContainer();
        }
    }

    /**
     * Starts hidden. updateTimerVisibility shows it while timerShown is true.
     */
    private void addTimerContainer() {
        this.timerContainer = new RelativeLayout(this.context);
        this.timerContainer.setId(103);
        this.timerContainer.addView(this.timerView);
        this.overlayLayout.addView(this.timerContainer);
        layoutTimerView();
        this.timerContainer.setVisibility(View.GONE);
    }

    /**
     * Restarts the poll with the first request at once, then one every timerTickMillis (1000 ms).
     */
    void startRemainingTimeTimer() {
        stopRemainingTimeTimer();
        if (this.remainingTimeTimer == null) {
            this.remainingTimeTimer = new Timer();
        }
        if (this.remainingTimeTask == null) {
            this.remainingTimeTask = new RemainingTimeTask();
        }
        this.remainingTimeTimer.schedule(this.remainingTimeTask, 0L, this.timerTickMillis);
    }

    /**
     * Builds the ad's views on the UI thread and loads the VPAID template.
     */
    public final void start() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public final void run() {
                // The timeouts must be loaded before any playback step reads them. The starting
                // orientation is saved before any ad orientation change so that finishAd can
                // restore it. The skip and timer containers are added to overlayLayout, which must
                // exist after web view setup, and the template load runs last.
                RhythmVideoAdInternal.this.loadTimeouts();
                RhythmVideoAdInternal.this.saveActivityOrientation();
                new SetupWebViewTask(RhythmVideoAdInternal.this).run();
                new SkipButtonSetupTask(RhythmVideoAdInternal.this).run();
                if (RhythmVideoAdInternal.this.skipView != null) {
                    RhythmVideoAdInternal.this.addSkipContainer();
                }
                new TimerSetupTask(RhythmVideoAdInternal.this).run();
                if (RhythmVideoAdInternal.this.timerView != null) {
                    RhythmVideoAdInternal.this.addTimerContainer();
                }
                new WebViewLoadTask(RhythmVideoAdInternal.this).run();
            }
        });
    }

    /**
     * Stops any page load in progress. The WebView must exist.
     */
    final void resetWebView() {
        this.webView.stopLoading();
    }

    /**
     * The passed value is cast to int and used as the one-shot delay in milliseconds. The error
     * code is set after resetTimeouts because that call blanks it.
     */
    final void scheduleTemplateTimeout(double timeoutMillis, String errorCode) {
        this.resetTimeouts();
        this.lastErrorCode = errorCode;
        if (this.timeoutTimer == null) {
            this.timeoutTimer = new Timer();
        }
        if (this.timeoutTask == null) {
            this.timeoutTask = new TimeoutTask();
        }
        this.timeoutTimer.schedule(this.timeoutTask, (int) timeoutMillis);
    }

    /**
     * The skip delay runs on the shared background executor rather than a Timer.
     */
    final void scheduleSkipEnable(int delayMillis) {
        BackgroundExecutor.instance.submit(new SkipEnableTask(this, delayMillis));
    }

    /**
     * Hides the countdown for the rest of the ad. Nothing in this class sets timerShown back to
     * true.
     */
    final void hideTimerOverlay() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public final void run() {
                RhythmVideoAdInternal.this.timerShown = false;
                RhythmVideoAdInternal.this.updateTimerVisibility();
            }
        });
    }

    /**
     * Both settings must be present and numeric, otherwise Double.parseDouble throws. The
     * heartbeat value is truncated to int, while the resume value keeps its fraction until
     * onPaused adds it to the clock.
     */
    private void loadTimeouts() {
        this.heartbeatTimeoutMillis = (int) Double.parseDouble(this.settingsMap.get("heartbeatTimeoutSeconds"));
        this.resumeTimeoutMillis = Double.parseDouble(this.settingsMap.get("adResumeTimeoutSeconds"));
    }

    private void saveActivityOrientation() {
        this.activityOrientation = getActivityOrientation((Activity) this.context);
    }

    /**
     * MRAID placement type: "interstitial" when fullscreen ads are configured, "inline" otherwise.
     */
    static String getPlacementType() {
        if (AdSettings.fullscreen) {
            return "interstitial";
        }
        return "inline";
    }

    /**
     * Play states are int constants rather than an enum, so playState starts at 0, which is none
     * of them, until the first transition.
     */
    static final class PlayState {
        public static final int stateError = 1;
        public static final int stateLoaded = 2;
        public static final int stateReady = 3;
        public static final int statePlaying = 4;
        public static final int statePaused = 5;
        public static final int stateStopped = 6;
        public static final int stateSkipped = 7;
        private static final int[] values = new int[]{stateError, stateLoaded, stateReady, statePlaying, statePaused, stateStopped, stateSkipped};
    }
}
