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
import com.brameno.ad.sdk.util.AdLog;

final public class NativeVideoPlayerView extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	/**
	 * Not created here. It must be assigned before the player callbacks run, since onPrepared and
	 * onVideoComplete use it without a null check.
	 */
	public VideoView videoView = null;
	public MediaController mediaControls = null;
	public int position = 0;
	public Context context = null;
	public String bridgeUrl = "";
	public ProgressDialog progressDialog = null;

	public NativeVideoPlayerView(Context context, String url) {
		super(context);

		this.context = context;
		this.bridgeUrl = url;

		// Layout params for the RelativeLayout
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Set background color. (Here it is BLACK)
		this.setBackgroundColor(Color.BLACK);
		// Set the previously created params as the layout params for the root FrameLayout
		this.setLayoutParams(rp);

		// Create a ProgressDialog to be shown while video is loading
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Loading...");
		// Not cancelable, so it goes away only through onPrepared or onVideoComplete.
		progressDialog.setCancelable(false);
	}
	// Play the video when the MediaPlayer is ready
	@Override
	public void onPrepared(MediaPlayer mp) {
		AdLog.logMessage("=====MediaPlayer onPrepared===== ");
		// Dismiss the progressDialog when the video is ready to play
		progressDialog.dismiss();
		// Start the playback
		videoView.start();
		// Focus to the videoView, so that controllers work correctly
		videoView.requestFocus();
	}
	// Once the video is finished, return to the activity
	@Override
	public void onCompletion(MediaPlayer mp) {
		AdLog.logMessage("=====MediaPlayer onCompletion===== ");
		onVideoComplete();
	}
	// In case of any error occured
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AdLog.logMessage("=====MediaPlayer onError===== ");
		onVideoComplete();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion
		// and onVideoComplete runs once.
		return true;
	}
	// Stop the playback and leave the ad activity
	private void onVideoComplete() {
		// The view's context must be a BrameNoAdActivity; any other context fails this cast. The
		// null check only covers a missing context.
		BrameNoAdActivity rhythmVideoAdActivity = (BrameNoAdActivity)this.getContext();
		if (rhythmVideoAdActivity != null) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			videoView.stopPlayback();
			rhythmVideoAdActivity.onBackPressed();
		}
	}
}
