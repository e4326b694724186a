/*
 * Fetches the device advertising ID and the limit-ad-tracking flag through Google Play services
 * and stores them in the requester. It then writes "googleAdId", "idType" and "trackOptOut" into
 * the requester's requestParams. getAdvertisingIdInfo blocks, and it throws IllegalStateException
 * on the main thread, so the task needs a background thread.
 */
package com.brameno.ad.sdk.remote;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.brameno.ad.sdk.util.AdLog;
import com.brameno.ad.sdk.util.DeviceUtils;

import java.io.IOException;

public final class AdvertisingIdTask implements Runnable {

	
	final AdRequester requester;

	public AdvertisingIdTask(AdRequester requester) {
		this.requester = requester;
	}

	@Override
	public void run() {
		Info adInfo = null;

		try {
		    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(requester.context);

		} catch (IllegalStateException e) {
		    AdLog.logMessage("AdvertisingIdclient IllegalStateException");
		} catch (GooglePlayServicesRepairableException e) {
			AdLog.logMessage("AdvertisingIdclient GooglePlayServicesRepairableException");
		} catch (IOException e) {
			AdLog.logMessage("AdvertisingIdclient IOException");
		} catch (GooglePlayServicesNotAvailableException e) {
			AdLog.logMessage("AdvertisingIdclient GooglePlayServicesNotAvailableException");
		}catch(Exception e){
			AdLog.logMessage("AdvertisingIdclient Exception");
		}
		if (adInfo != null){
			requester.advertisingId = adInfo.getId();
		    requester.trackOptOut = adInfo.isLimitAdTrackingEnabled();
		} 
		// When the lookup fails, the previous advertisingId ("" at first) is still written, and
		// "idType" is then left out.
		requester.requestParams.put("googleAdId", requester.advertisingId);
        if(!DeviceUtils.isBlank(requester.advertisingId)){
            requester.requestParams.put("idType","2");
        }
		// On failure trackOptOut keeps its prior value, false by default.
		requester.putOptOutParam();
		
	}

}
