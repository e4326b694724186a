/*
 * Full-screen host started with an ArgumentStore key. onCreate retrieves the passed object and, by
 * activityType, hands a BrameNoAd its content view through showIn, opens a landing page in an
 * AdBrowserView, or plays a video in a VideoAdView. For the full-screen ad, the back key is sent
 * to the ad's player and the activity stays open until closeActivity, which also passes the stored
 * finish to notifyFinished. For the other two types, back closes the activity and resumes the ad
 * player.
 */
package com.brameno.ad.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brameno.ad.sdk.util.ArgumentStore;
import com.brameno.ad.sdk.view.AdBrowserView;
import com.brameno.ad.sdk.view.CloseListener;
import com.brameno.ad.sdk.view.LandingPageLoader;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;
import com.brameno.ad.sdk.view.VideoAdView;

/**
 * Shows, by its "activityType" extra, the full-screen ad (1), the landing page of a click (2) or
 * the video a creative asks to play (3). The "ipckey" extra holds the BrameNoAd (1) or the ad
 * player (2, 3) in ArgumentStore.
 */
public class BrameNoAdActivity extends Activity implements CloseListener {

    private int activityType;
    private BrameNoAd ad;
    private RhythmVideoAdInternal videoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which matches none of the branches below once args[0] has been
        // cast to the player.
        activityType = getIntent().getIntExtra("activityType", 0);
        Object[] args = ArgumentStore.retrieve(getIntent().getStringExtra("ipckey"));
        FrameLayout content = new FrameLayout(this);
        setContentView(content);
        if (activityType == 1) {
            ad = (BrameNoAd) args[0];
            ad.showIn(this, content);
            return;
        }
        // For every type but 1, args[0] is kept so that the player can be resumed when back closes
        // this activity.
        videoAd = (RhythmVideoAdInternal) args[0];
        if (activityType == 2) {
            AdBrowserView browser = new AdBrowserView(this);
            content.addView(browser);
            browser.runOnUi(new LandingPageLoader(browser, getIntent()));
        } else if (activityType == 3) {
            VideoAdView player = new VideoAdView(this, getIntent().getStringExtra("url"));
            player.videoView = new VideoView(this);
            player.mediaController = new MediaController(this);
            player.mediaController.setAnchorView(player.videoView);
            player.videoView.setMediaController(player.mediaController);
            player.videoView.setOnCompletionListener(player);
            player.videoView.setOnErrorListener(player);
            player.videoView.setOnPreparedListener(player);
            player.addView(player.videoView);
            content.addView(player);
            player.progressDialog.show();
            // The url extra carries the video address in its own url query parameter, which
            // getQueryParameter decodes. For example, a url extra ending in ?url=a%2Fb.mp4 plays
            // a/b.mp4.
            player.videoView.setVideoURI(Uri.parse(Uri.parse(player.url).getQueryParameter("url")));
        }
    }

    @Override
    public void onBackPressed() {
        if (activityType == 1) {
            if (ad.videoAdView != null) {
                // Back does not close the full-screen ad here; it is sent to the player as a
                // bridge call. Before a player exists, back does nothing.
                ad.videoAdView.handleBridgeCall("sdk://onDeviceBackButtonPressed");
            }
            return;
        }
        super.onBackPressed();
        // The ad player continues once the landing page or video activity finishes.
        videoAd.resumeAd();
    }

    /** Closes the full-screen ad and tells the app that it has finished. */
    @Override
    public void closeActivity() {
        // Cleared first so that sendToActivity no longer reaches this finishing activity.
        ad.adActivity = null;
        ad.activity = null;
        finish();
        // Sends again the finish kept by notifyFinished. If noAdReceived is set by then, the next
        // campaign is requested instead.
        ad.notifyFinished(ad.finishEvent, ad.finishParams);
    }
}
