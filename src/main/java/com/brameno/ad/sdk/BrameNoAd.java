/*
 * Drives one ad from config to finish. load runs the advertising-id task and the config fetch on
 * BackgroundExecutor. onConfigLoaded then moves to the main thread to build the tracker and
 * request the current campaign, and each NO_AD moves campaignIndex on to the next campaign until
 * none is left. A received ad becomes a RhythmVideoAdInternal, which is either added to this view
 * or handed through ArgumentStore to BrameNoAdActivity, which calls showIn. Every event reaches
 * the listener through mainHandler, and the finishing one is kept in finishEvent and finishParams.
 * The app and SDK values are written to AdSettings statics, so each load overwrites what an
 * earlier load put there.
 */
package com.brameno.ad.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.brameno.ad.sdk.config.ConfigListener;
import com.brameno.ad.sdk.config.ConfigRecord;
import com.brameno.ad.sdk.media.MediaResponse;
import com.brameno.ad.sdk.remote.AdCallback;
import com.brameno.ad.sdk.remote.AdFetcher;
import com.brameno.ad.sdk.remote.AdRequester;
import com.brameno.ad.sdk.remote.AdvertisingIdTask;
import com.brameno.ad.sdk.remote.LocationTracker;
import com.brameno.ad.sdk.remote.RemoteRequestTask;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdError;
import com.brameno.ad.sdk.util.ArgumentStore;
import com.brameno.ad.sdk.util.BackgroundExecutor;
import com.brameno.ad.sdk.util.DeviceUtils;
import com.brameno.ad.sdk.util.Util;
import com.brameno.ad.sdk.view.AdWebController;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;

import java.util.HashMap;
import java.util.UUID;

/**
 * The ad view an app adds to its layout: it loads the config, requests the campaign's ad, plays it
 * (here, or full screen in BrameNoAdActivity) and reports the ad's events to the listener on the
 * main thread. Its context must be an Activity.
 */
public class BrameNoAd extends FrameLayout implements AdCallback, ConfigListener {

    /** Receives every event of the ad; AdStopped or AdError is the finish. */
    public interface Listener {
        void onAdEvent(RhythmEvent event, HashMap<String, String> params);
    }

    /**
     * Set by cancel and cleared by load. requestAd, onAdError and the runnable posted by
     * onAdLoaded read it, so a cancel takes effect at the next of those steps. Nothing in this
     * class removes a player that has already started.
     */
    public boolean requestCancelled = false;
    /**
     * While true, notifyFinished does not store or dispatch the finish and requests the next
     * campaign instead. This class only ever clears it.
     */
    public boolean noAdReceived = false;
    /** The index in AdSettings.getCampaigns() of the campaign being tried. */
    public int campaignIndex = 0;
    /**
     * Kept by notifyFinished so that BrameNoAdActivity.closeActivity can pass the same finish on
     * again after the full-screen activity closes.
     */
    public HashMap<String, String> finishParams;
    public RhythmEvent finishEvent;
    /**
     * onAdLoaded assigns adContent and videoAdView the same player object.
     */
    public RhythmVideoAdInternal adContent;
    public RhythmVideoAdInternal videoAdView;
    /**
     * Set by showIn and cleared by closeActivity. sendToActivity does nothing while it is null.
     */
    public BrameNoAdActivity adActivity;
    /** The BrameNoAdActivity while it shows the ad full screen. */
    public Activity activity;

    private Listener listener;
    private AdRequester requester;
    /**
     * Created on the main thread in onConfigLoaded. Until then, reportEvent and fireSimpleEvent
     * fire nothing.
     */
    AdWebController tracker;
    /**
     * Bound to the main looper, so runnables posted from BackgroundExecutor threads run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BrameNoAd(Activity activity) {
        super(activity);
    }

    public static String getSDKVersion() {
        return RhythmVersion.SDK_VERSION;
    }

    /** Whether, after NO_AD, a next campaign is left to try. */
    public static boolean isAutoRetry(int campaignIndex) {
        // Example: with three campaigns, index 1 gives 2 < 3, so a retry follows. Index 2 gives 3
        // < 3, which is false, so the ad finishes.
        return campaignIndex + 1 < AdSettings.getCampaigns().size();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Loads the master config at masterConfigUrl with the app's values (placement, fullscreen,
     * skip and timer settings...) and plays the ad it leads to.
     */
    public void load(String masterConfigUrl, HashMap<String, String> appValues) {
        // Clearing both flags and the index lets the same view be loaded again after an earlier
        // finish or cancel.
        requestCancelled = false;
        noAdReceived = false;
        campaignIndex = 0;
        AdSettings.reset();
        AdSettings.fullscreen = false;
        // The app's map is copied, so changes the app makes to it after load do not reach
        // AdSettings.
        AdSettings.appValues = new HashMap<>(appValues);
        requester = new AdRequester(host());
        // Chained assignment: the requester and AdSettings.sdkValues hold the same map object.
        requester.requestParams = AdSettings.sdkValues = sdkValues();
        requester.locationProvider = new LocationTracker(host());
        final AdFetcher fetcher = new AdFetcher(this);
        BackgroundExecutor.instance.submit(new Runnable() {
            @Override
            public void run() {
                // run is called directly on the background thread, so it returns before the config
                // fetch starts.
                new AdvertisingIdTask(requester).run();
                // This view is passed as the ConfigListener, the same object that receives
                // onConfigLoaded and onConfigFailed.
                fetcher.fetchUrl(BrameNoAd.this, masterConfigUrl);
            }
        });
    }

    /** Cancels the ad: one that has not shown yet ends in no ad. */
    public void cancel() {
        requestCancelled = true;
    }

    private Activity host() {
        // The constructor takes an Activity and passes it as the view's context, so this cast
        // holds.
        return (Activity) getContext();
    }

    private HashMap<String, String> sdkValues() {
        Activity activity = host();
        DeviceUtils.userAgent = Util.userAgent = WebSettings.getDefaultUserAgent(activity);
        Point size = DeviceUtils.getScreenSize(activity);
        Util.screenWidth = String.valueOf(size.x);
        Util.screenHeight = String.valueOf(size.y);
        HashMap<String, String> values = new HashMap<>();
        values.put("bundleId", activity.getPackageName());
        values.put("userAgent", Util.userAgent);
        values.put("networkType", Util.getNetworkType(activity));
        values.put("deviceLanguage", Util.getDeviceLanguage());
        values.put("sdkVersion", getSDKVersion());
        values.put("appName", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        values.put("screenWidth", Util.getScreenWidth());
        values.put("screenHeight", Util.getScreenHeight());
        values.put("carrierName", Util.getCarrierName(activity));
        values.put("platform", "Android");
        // A whole number from 0 to 9999999. Example: random 0.12345678 gives 1234567.8, floor
        // gives 1234567.0, and Math.round returns the long 1234567, so the text is "1234567" with
        // no ".0".
        values.put("cacheBuster", String.valueOf(Math.round(Math.floor(Math.random() * 10000000))));
        values.put("osVersion", Build.VERSION.RELEASE);
        values.put("deviceModel", Util.getDeviceName());
        values.put("deviceType", Util.getDeviceType(activity));
        values.put("orientation", Util.getOrientation(activity));
        // sdkValues runs once per load, so each load gets its own request id.
        values.put("sdkAdRequestId", UUID.randomUUID().toString());
        values.put("androidId", Util.getUdid(activity));
        values.put("idType", "3");
        return values;
    }

    @Override
    public void onConfigLoaded() {
        // Posted to the main thread, so the tracker is created and the first campaign requested
        // there, whatever thread delivered the config.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tracker = new AdWebController(host(), BrameNoAd.this);
                requestAd();
            }
        });
    }

    @Override
    public void onConfigFailed(AdError adError) {
        // A config failure ends the ad with that error; no campaign is tried.
        finishWithError(adError);
    }

    private void requestAd() {
        // An empty campaign list, or a cancel before the request, ends as NO_AD at once.
        if (requestCancelled || campaignIndex >= AdSettings.getCampaigns().size()) {
            finishWithError(AdError.NO_AD);
            return;
        }
        ConfigRecord campaign = AdSettings.getCampaigns().get(campaignIndex);
        // Each campaign gets a new requester pointing back to this view. The requester built in
        // load keeps the SDK values and the location tracker, which stopLocationUpdates uses.
        AdRequester campaignRequester = new AdRequester(host());
        campaignRequester.listener = this;
        campaignRequester.mediationConfig = campaign;
        campaignRequester.context = host();
        // The request runs off the main thread, with this view passed as its AdCallback.
        BackgroundExecutor.instance.submit(new RemoteRequestTask(campaignRequester, campaign.value, this));
    }

    @Override
    public void onAdLoaded(final MediaResponse response) {
        // An empty response is treated as a NO_AD error, so it moves on to the next campaign when
        // one is left.
        if (response.noAd) {
            onAdError(AdError.NO_AD);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread because cancel may have run between the
                // response and this runnable.
                if (requestCancelled) {
                    finishWithError(AdError.NO_AD);
                    return;
                }
                videoAdView = adContent = new RhythmVideoAdInternal(host(), response, BrameNoAd.this);
                if (AdSettings.fullscreen) {
                    Intent intent = new Intent(host(), BrameNoAdActivity.class);
                    intent.putExtra("activityType", 1);
                    // Only the ArgumentStore key travels in the intent. BrameNoAdActivity
                    // retrieves this view with it and calls showIn.
                    intent.putExtra("ipckey", ArgumentStore.store(BrameNoAd.this));
                    host().startActivity(intent);
                } else {
                    // Inline case: the player fills this view and starts at once.
                    addView(videoAdView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    videoAdView.start();
                }
            }
        });
    }

    @Override
    public void onAdError(AdError error) {
        // Only NO_AD is retried. Any other error, or NO_AD after a cancel or on the last campaign,
        // ends the ad with that error.
        if (error == AdError.NO_AD && !requestCancelled && isAutoRetry(campaignIndex)) {
            campaignIndex++;
            requestAd();
            return;
        }
        finishWithError(error);
    }

    private void finishWithError(AdError error) {
        HashMap<String, String> params = new HashMap<>();
        // The enum name becomes the errorCode, e.g. NO_AD gives errorCode=NO_AD.
        params.put("errorCode", error.name());
        // Location updates stop before the app hears of the finish.
        stopLocationUpdates();
        notifyFinished(RhythmEvent.AdError, params);
    }

    /** Fires the config's tracking zones for a plain event name. */
    public void fireSimpleEvent(String name) {
        reportEvent(name, "sdk://" + name);
    }

    /** Fires the config's tracking zones for the event, with the bridge URL's parameters. */
    public void reportEvent(String event, String url) {
        if (tracker != null) {
            tracker.fireZones(event, url);
        }
    }

    public void dispatchEvent(final RhythmEvent event, final HashMap<String, String> params) {
        // Posted even when already on the main thread, so the listener always runs later on the
        // main thread and never inside the caller.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Events sent before setListener, or with no listener, are dropped.
                if (listener != null) {
                    listener.onAdEvent(event, params);
                }
            }
        });
    }

    /**
     * Tells the app that the ad has finished; after NO_AD with a next campaign to try
     * (noAdReceived), that campaign is requested instead.
     */
    public void notifyFinished(RhythmEvent event, HashMap<String, String> params) {
        if (noAdReceived) {
            noAdReceived = false;
            campaignIndex++;
            requestAd();
            return;
        }
        finishEvent = event;
        finishParams = params;
        dispatchEvent(event, params);
    }

    public void addLayoutListener() {
        if (videoAdView != null) {
            // Does nothing before onAdLoaded has created the player.
            videoAdView.relayout();
        }
    }

    public void removeLayoutListener() {
    }

    public void stopLocationUpdates() {
        // requester is null before the first load, so this is a no-op then.
        if (requester != null && requester.locationProvider != null) {
            requester.locationProvider.stopLocationUpdates();
        }
    }

    /** Sets the full-screen ad's background. */
    public void sendToActivity(int color) {
        if (adActivity != null) {
            adActivity.getWindow().getDecorView().setBackgroundColor(color);
        }
    }

    /** Moves the ad view into the full-screen activity and starts it there. */
    void showIn(BrameNoAdActivity adActivity, ViewGroup parent) {
        // Both fields point at the full-screen activity until closeActivity clears them.
        this.adActivity = adActivity;
        this.activity = adActivity;
        // The player goes into the activity's content view, not into this view, which stays in the
        // app's layout.
        parent.addView(videoAdView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoAdView.start();
    }
}
