package com.brameno.ad.sdk.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brameno.ad.sdk.BrameNoAdActivity;

/**
 * A black full-size player that closes its hosting activity when playback completes or fails.
 */
public final class VideoAdView extends FrameLayout implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    public ProgressDialog progressDialog;
    public Context context = null;
    public int position = 0;
    public String url = "";
    public VideoView videoView = null;
    public MediaController mediaController = null;

    public VideoAdView(Context context, String key) {
        super(context);
        this.context = context;
        this.url = key;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        setBackgroundColor(Color.BLACK);
        setLayoutParams(layoutParams);
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage("Loading...");
        this.progressDialog.setCancelable(false);
    }

    /**
     * The cast needs the view's context to be a BrameNoAdActivity, and videoView must be set
     * before any playback callback, or this throws.
     */
    private void finishPlayback() {
        BrameNoAdActivity adActivityContext = (BrameNoAdActivity) getContext();
        if (adActivityContext != null) {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            this.videoView.stopPlayback();
            adActivityContext.onBackPressed();
        }
    }

    public final void onCompletion(MediaPlayer mp) {
        finishPlayback();
    }

    /**
     * Returning true reports the error as handled, so VideoView shows no error dialog whose button
     * would call onCompletion and run finishPlayback a second time.
     */
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        finishPlayback();
        return true;
    }

    /**
     * Playback starts only once the media is prepared, and the loading dialog is dismissed at that
     * point.
     */
    public final void onPrepared(MediaPlayer mp) {
        this.progressDialog.dismiss();
        this.videoView.start();
        this.videoView.requestFocus();
    }
}
