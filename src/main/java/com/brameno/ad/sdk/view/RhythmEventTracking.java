/*
 * Fires the tracking requests configured for ad events in the tracking map of RhythmAdParameters.
 * startTracking looks up an event's Tracking entries and lets fireTracking throttle each one by
 * name, using next-due times kept as JSON in shared preferences. Each entry that passes is sent as
 * a POST on a worker thread that the caller waits for, queued as an iframe URL, or handed to
 * RhythmAdServerAPI. Queued iframe URLs become JavaScript calls in one hidden WebView, which first
 * loads the iframe delegate page. The queue is drained on the UI thread once that page finishes
 * loading, or on later calls. The WebView and its loaded flag are static and so shared by all
 * instances, while the queue and the locks belong to each instance.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.parser.RhythmConfigHelper;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.remote.RhythmAdServerInterface;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages event tracking of form tracking url, whether tracking url is image or iframe 
 * it starts tracking.
 *
 */
final public class RhythmEventTracking {
	
	static WebView trackingWebView  = null; // webview for tracking iframe
	static boolean iframeDelegateWebViewAvailable = false; // set once the iframe delegate page has loaded
	Context context = null;
	/**
	 * Maps an event name to its Tracking entries; it stays null when no parameters were given, and
	 * startTracking then does nothing.
	 */
	private HashMap<String,ArrayList<Tracking>> trackingHashMap = null;
	RhythmAdServerInterface rhythmAdServerInterface = null;
	private HashMap<String, String> trackingMacroHashmap;
	RhythmAdParameters rhythmAdParameters = null;
	/**
	 * Iframe URLs waiting to be injected. They are added on the caller's thread and removed on the
	 * UI thread, so each access holds iFrameUrlsLock.
	 */
	ArrayList<String> iFrameUrls = new ArrayList<String>();
	/**
	 * Held while the queue is drained; the drains use tryLock, so a drain skips instead of waiting
	 * when the lock is already held.
	 */
	ReentrantLock iframeDelegateLock = new ReentrantLock();
	ReentrantLock iFrameUrlsLock = new ReentrantLock();
	
	/**
	 * 
	 * @param context Activity context
	 * @param rhythmAdServerInterface receives the log messages
	 * @param rhythmAdParameters that contains configuration data about tracking
	 */
	public RhythmEventTracking(Context context, RhythmAdServerInterface rhythmAdServerInterface, RhythmAdParameters rhythmAdParameters) {
		this.context = context;
		this.rhythmAdParameters = rhythmAdParameters;
		if(rhythmAdParameters != null) {
			trackingHashMap = this.rhythmAdParameters.getTrackingHashMap();
		}
		this.rhythmAdServerInterface = rhythmAdServerInterface;
	}

	/**
	 * Fires the tracking urls configured for the given event.
	 * @param eventName
	 * @param trackingMacroHashmap
	 */
	public void startTracking(String eventName, HashMap<String, String> trackingMacroHashmap) {
		
		// Stored in a field; the recursive call from the iframe branch stores its own map here
		// too, and this event's map is put back after it.
		this.trackingMacroHashmap = trackingMacroHashmap;

		if(trackingHashMap == null) {
			return;
		}

		// One timestamp serves every entry of this event, so all entries are throttled against the
		// same moment.
		long currentTime = Calendar.getInstance().getTimeInMillis();
		ArrayList<Tracking> trackingArray = trackingHashMap.get(eventName);
		if(trackingArray != null) {
			for(Tracking trackingObj : trackingArray) {

				String timeInterval = trackingObj.timeInterval;
				String trackName = trackingObj.name;
				boolean fireTracking = fireTracking(trackName, currentTime, timeInterval);
				if(!fireTracking) {
					continue;
				}

				String type = trackingObj.type;
				String trackingUrl = trackingObj.url;
				String post = trackingObj.post; 
				String postData = trackingObj.post_data;
				
				// A true post flag wins over the type: such an entry is always POSTed, even when
				// its type is iframe.
				if (Util.parseBooleanValue(post)) {
					
					// fire a POST to the tracking server
					final String url = trackingUrl;
					
					RLog.d(" ********** getTrackingUrl " + postData);
					RhythmConfigHelper configHelper = new RhythmConfigHelper(rhythmAdParameters);
					// Macros are replaced only in the POST body; the target URL is used exactly as
					// configured.
					final String macroReplacedInTrackingUrl = configHelper.getMacroReplacedInTrackingUrl(postData, true, this.trackingMacroHashmap);
					RLog.d(" ********** getTrackingUrl macro replaced " + macroReplacedInTrackingUrl);
					Thread t = new Thread(new Runnable() {
						public void run() {
							HttpURLConnection conn = null;
							try {
								URL urlObj = new URL(url);
								byte[] postDataBytes = macroReplacedInTrackingUrl.getBytes();
								int postDataLength = postDataBytes.length;
								
								conn = (HttpURLConnection)urlObj.openConnection();
								conn.setDoOutput(true);
								// Redirects are not followed, so for a redirecting server the
								// logged code is the 3xx itself.
								conn.setInstanceFollowRedirects(false); 
								conn.setRequestMethod("POST"); 
								conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
								conn.setRequestProperty("Content-Length", Integer.toString(postDataLength ));
								conn.setUseCaches(false);
								
								try {
									DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
							        wr.write(postDataBytes);
							        wr.flush(); 
								} catch(Exception e) {
									RLog.d("============================== Error sending POST tracking to ExampleCo");
									if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
										rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=trackUrl");
									}	
								}
						        
						        // Reading the response code completes the request. A write failure
						        // is only reported in the inner catch, and this call still runs
						        // afterwards.
						        int retcode = conn.getResponseCode();
						        RLog.d("ExampleCo response:" +retcode);
							} catch(Exception e) {
								RLog.d("Error sending POST tracking to ExampleCo: " + e);
								if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
									
									rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=trackUrl");
								}	
							} finally {
								try
								{
									if(conn != null) {
										conn.disconnect();
									}
								}
								catch(Exception ex)
								{
									if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
										
										rhythmAdParameters.mBrameNoAd.reportException(ex, "&Function=trackUrl");
									}	
								}
							}
						}
					});
					try {
						t.start();
						// join blocks the calling thread until the POST has finished, so the
						// entries are sent one after another.
						t.join();
					} catch(Exception e) {
						RLog.d("Error sending POST tracking to ExampleCo: " + e);
						if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
							
							rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=trackUrl");
						}
					}
					
				} else if(type.equalsIgnoreCase("iframe")) {
					
					// Queued here and sent later by the WebView drain below, not by this loop.
					iFrameUrlsLock.lock();
					iFrameUrls.add(trackingUrl);
					iFrameUrlsLock.unlock();
					
					
					// CODE TO HANDLE VPAID TRACKING URLS
					
					HashMap<String, String> macroReplacedParameters = new HashMap<String, String>();
					// If encoding throws, the raw URL is used unchanged.
					String trackingUrlEncoded = trackingUrl;
					try{
						trackingUrlEncoded =  URLEncoder.encode(trackingUrlEncoded, "UTF-8");
					} catch(UnsupportedEncodingException e) {
					}
					
					String eventParams = "event=" + trackName + "&url=" + trackingUrlEncoded; 
					macroReplacedParameters.put("vpaidEventParameters", eventParams);
					// Fires the entries configured under this entry's own name, with
					// vpaidEventParameters as their only macro. That call also passes through
					// fireTracking and may queue more iframe URLs.
					startTracking(trackName, macroReplacedParameters);
					// The recursive call overwrote the shared field, so this event's macro map is
					// put back for the entries that remain.
					this.trackingMacroHashmap = trackingMacroHashmap;

				} else {
					RhythmAdServerAPI rhythmAdServerAPI = new RhythmAdServerAPI(context, rhythmAdParameters);
					rhythmAdServerAPI.executeTrackingUrl(eventName, trackingUrl, trackingObj.headers, rhythmAdServerInterface, this.trackingMacroHashmap);
				}
			}
			
			iFrameUrlsLock.lock();
			int iFrameUrlsSize = iFrameUrls.size();
			iFrameUrlsLock.unlock();
			
			if(iFrameUrlsSize > 0) {
				// Needs an Activity context to reach the UI thread; any other Context fails this
				// cast.
				Activity act = (Activity) context;
				act.runOnUiThread(
						new Runnable() {
							public void run() {
								
								try {
									// The first call only creates the WebView and starts loading
									// the delegate page. The URLs queued now stay queued until
									// onPageFinished drains them.
									if(null == trackingWebView) {
										// The application context, as the static WebView outlives the Activity.
										trackingWebView = new WebView(context.getApplicationContext());
										trackingWebView.getSettings().setJavaScriptEnabled(true);
										trackingWebView.setWebViewClient(new AppWebViewClient());
										// If no delegate URL is set, no page is loaded, the
										// availability flag is never set, and the queue is not
										// drained.
										if(null != rhythmAdParameters && !RhythmAdParameters.getValidString(rhythmAdParameters.iframeTrackingDelegateUrl).isEmpty()) {
											trackingWebView.loadUrl(RhythmAdParameters.getValidString(rhythmAdParameters.iframeTrackingDelegateUrl));
										}
									} else {
										
										if (iframeDelegateLock.tryLock()) 
										{
											// Before the delegate page has loaded, the URLs stay
											// in the queue for onPageFinished to drain.
											if(iframeDelegateWebViewAvailable) {
												String jsCall = "";
												try {
													String url = null;
													 // Takes one URL at a time under the queue lock,
													 // releasing the lock before the WebView call, until
													 // the queue is empty.
													 do {
														url = null;
														iFrameUrlsLock.lock();
														if (iFrameUrls.size() > 0 )
															url = iFrameUrls.remove(0);
														iFrameUrlsLock.unlock();
														
														if((url != null) && (trackingWebView != null)){
															// escape the url so it stays inside the JavaScript string literal
															jsCall = "net.rnmd.startEventTracker('" + url.replace("\\", "\\\\").replace("'", "\\'") + "')";
															trackingWebView.loadUrl(String.format("javascript:%s", jsCall));
															RLog.d(" @@@@@@@@@ Tracking inject js " + jsCall );
															RhythmEventTracking.dispatchLog(rhythmAdServerInterface, url);
														}
													 } while (url != null);
												}catch (Exception e) {
													RLog.d(" @@@@@@@@@ Exception trying to call: " + jsCall + " : " +e.getMessage());
													if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
														rhythmAdParameters.mBrameNoAd.reportException(e);
													}
												}
												
											}
											iframeDelegateLock.unlock();
										}
									}
									// dispatch the tracking url as a log message
									if(null != rhythmAdParameters) {
										// Logged on every drain attempt, whether or not any iframe
										// URL was sent.
										RhythmEventTracking.dispatchLog(rhythmAdServerInterface, RhythmAdParameters.getValidString(rhythmAdParameters.trackingUrl));
									}
								} catch (Exception e) {
									if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
										rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=loadIframeForTracking");
									}
								}
							}
							
						});
			}
		}
	}

	/**
	 * Returning false in shouldOverrideUrlLoading lets the tracking WebView follow links itself.
	 * onPageFinished is where the delegate page is detected.
	 */
	final class AppWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			RLog.d(" @@@@@@@@@@ Tracking shouldOverrideUrlLoading " + url);
			return false;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			RLog.d(" @@@@@@@@@ Tracking  onPageStarted " + url);
		}

		
		@Override
		public void onPageFinished(WebView view, String url) {

			try {
				super.onPageFinished(view, url);
				RLog.d(" @@@@@@@@@ Tracking onPageFinished " + url);
				// Only the delegate page's own URL marks the WebView as ready; other pages that
				// finish loading change nothing. A null rhythmAdParameters throws here and ends up
				// in the outer catch.
				if (url.equals(RhythmAdParameters.getValidString(rhythmAdParameters.iframeTrackingDelegateUrl))) {
					// The flag is static, so every instance sees the delegate as ready from now on
					// and drains directly in startTracking.
					iframeDelegateWebViewAvailable = true;
					
					if (iframeDelegateLock.tryLock()) 
					{
						if(iframeDelegateWebViewAvailable) {
							String jsCall = "";
							try {
								String trackingUrl = null;
								 do {
									 trackingUrl = null;
									iFrameUrlsLock.lock();
									if (iFrameUrls.size() > 0 )
										trackingUrl = iFrameUrls.remove(0);
									iFrameUrlsLock.unlock();
									
									if((trackingUrl != null) && (trackingWebView != null)){
										// escape the url so it stays inside the JavaScript string literal
										jsCall = "net.rnmd.startEventTracker('" + trackingUrl.replace("\\", "\\\\").replace("'", "\\'") + "')";
										trackingWebView.loadUrl(String.format("javascript:%s", jsCall));
										RLog.d(" @@@@@@@@@ Tracking inject js " + jsCall);
										RhythmEventTracking.dispatchLog(rhythmAdServerInterface, trackingUrl);
									}
								 } while (trackingUrl != null);
							}catch (Exception e) {
								RLog.d(" @@@@@@@@@ Exception trying to call: " + jsCall + " : " +e.getMessage());
								if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
									rhythmAdParameters.mBrameNoAd.reportException(e);
								}
							}
							
						}
						iframeDelegateLock.unlock();
					}
					
				}
			} catch(Exception ex) {
				RLog.d("RhythmEventTracking onPageFinished ex: " + ex);
				if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
					rhythmAdParameters.mBrameNoAd.reportException(ex);
				}
			}
		}

	}
	
	/**
	 * Finds if tracking should be fire 
	 * @param trackingName
	 * @param currentTime
	 * @param timeInterval
	 * @return boolean value identifying if tracking should be fire or not
	 */
	private boolean fireTracking(String trackingName, long currentTime, String timeInterval) {

		// An interval that is neither "always" nor a number is stored as "never", which blocks
		// this name from then on.
		String nextTimeInterval = "never";
		String timeIntervalJsonString = Util.readFromSharedPref(context, "trackingTimeInterval");
		JSONObject timeIntervalJsonObject = new JSONObject();
		boolean fireTracking = false;

		if(!timeInterval.equalsIgnoreCase("never") && !timeInterval.equalsIgnoreCase("always")) {

			// Used as the interval in seconds when the configured value does not parse.
			double timeIntervalVal = 30.0;
			try{
				timeIntervalVal = Double.parseDouble(timeInterval);
			} catch (NumberFormatException e) {
				if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
					rhythmAdParameters.mBrameNoAd.reportException(e, "timeInterval = " + timeInterval);
				}
			}
			// The stored value is an absolute due time in milliseconds. For example, interval "30"
			// at currentTime 1000000 stores "1030000.0".
			nextTimeInterval = String.valueOf(currentTime + timeIntervalVal*1000); 
		}else if(timeInterval.equalsIgnoreCase("always")) {
			nextTimeInterval = "always";
		}

		try {
			// With nothing stored yet, every name fires, and the map written below starts empty.
			if(Util.isNull(timeIntervalJsonString)) {
				fireTracking = true;
			}else {
				timeIntervalJsonObject = Util.getJsonObjectFromString(timeIntervalJsonString);
				// If the stored text does not parse into an object, fireTracking stays false and
				// nothing is written.
				if(timeIntervalJsonObject != null) {
					// A name that has never been stored fires at once.
					if(!timeIntervalJsonObject.has(trackingName)) {
						fireTracking = true;
					}else {
						String timeIntervalJsonStringVal = timeIntervalJsonObject.getString(trackingName);
						if(timeIntervalJsonStringVal.equalsIgnoreCase("always")) {
							fireTracking = true;
						}else if(timeIntervalJsonStringVal.equalsIgnoreCase("never")) {
							fireTracking = false;
						}else {
							double timeIntervalDouble = 30.0;
							try {
								timeIntervalDouble = Double.parseDouble(timeIntervalJsonStringVal);
							} catch(NumberFormatException e) {
								if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
									rhythmAdParameters.mBrameNoAd.reportException(e, "timeIntervalJsonString = " + timeIntervalJsonStringVal);
								}
							}
							// Compares the stored due time with now. For example, a stored
							// 1030000.0 fires at currentTime 1030000 or later; a stored 0, or a
							// value that does not parse and falls back to 30.0, fires because it
							// lies in the past.
							if(currentTime >= timeIntervalDouble || timeIntervalDouble == 0) {
								fireTracking = true;
							}
						}
					}
				}
			}

			if(fireTracking) {
				RLog.d(" ============= Time to track url============ " + trackingName);
				// Replaces this name's entry with the next due time and keeps the other names'
				// entries in the same stored object.
				timeIntervalJsonObject.put(trackingName, nextTimeInterval);
				Util.writeToSharedPref(context, "trackingTimeInterval", timeIntervalJsonObject.toString());
			}
		} catch (JSONException e) {
			RLog.d("fireTracking JSONException: " + e);
			if(null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
				rhythmAdParameters.mBrameNoAd.reportException(e);
			}
		}
		return fireTracking;
	}
	
	/**
	 * Does nothing when no interface was given.
	 */
	static void dispatchLog(RhythmAdServerInterface rhythmAdServerInterface, String text) {
		if(rhythmAdServerInterface != null) {
			rhythmAdServerInterface.logMessage(text);
		}
	}
}
