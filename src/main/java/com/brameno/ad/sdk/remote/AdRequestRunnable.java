/*
 * Runs one ad request on whatever thread executes it. It opens a connection through the shared
 * RhythmAdServerAPI, which also attaches the request headers. On HTTP 200 it hands the buffered
 * body to that API's processResponse for parsing. Any other status, or an IOException, is reported
 * as AD_SERVER_ERROR through the given interface, while other exceptions go only to the exception
 * reporter.
 */
package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class AdRequestRunnable implements Runnable {

    final RhythmAdServerAPI rhythmAdServerAPI;
    /**
     * The fully built request URL that is fetched; the separate url field is used only in the
     * IOException report.
     */
    final String validUrlFinal;
    final RhythmAdServerInterface adServerInterface;
    final String url;

    public AdRequestRunnable (RhythmAdServerAPI rhythmAdServerAPI, String validUrlFinal,
                             RhythmAdServerInterface adServerInterface, String url) {
        this.rhythmAdServerAPI = rhythmAdServerAPI;
        this.validUrlFinal = validUrlFinal;
        this.adServerInterface = adServerInterface;
        this.url = url;
    }

    @Override
    public final void run() {
        HttpURLConnection con = null;
        try {

            RLog.d("buildRequestUrl================ " + validUrlFinal);
            long startTime = System.currentTimeMillis();
            con = (HttpURLConnection) rhythmAdServerAPI.getUrlConnection(validUrlFinal, adServerInterface);
            // A null connection means the URL was empty or could not be opened; getUrlConnection
            // has already notified the interface in the latter case, so nothing more is done here.
            if (con != null) {
                con.connect();
                // The timeout is narrowed to int milliseconds and set before getResponseCode, so
                // it bounds the reads of the status and body.
                con.setReadTimeout((int) rhythmAdServerAPI.rhythmAdParameters.adRequestTimeOut);
                long endTime = System.currentTimeMillis();

                final int status = con.getResponseCode();

                if (status == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(con.getInputStream());
                    rhythmAdServerAPI.processResponse(in, validUrlFinal);
                } else {
                    RLog.e("AdServer error: unexpected server status of %d", status);
                    if (adServerInterface != null) {
                        // Details are flat key/value pairs; a 404 gives Reason=ResponseCode=404
                        // and ResponseCode=404.
                        adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR, new String[]{
                                "Reason", "ResponseCode=" + status,
                                "ResponseCode", String.valueOf(status),
                                "URL", validUrlFinal,
                                "Function", "executeAdRequest"});
                    }
                }
            }

        } catch (IOException e) {
            RLog.e(e, "AdServer error");
            if (adServerInterface != null) {
                adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR, new String[]{
                        "Reason", "Exception",
                        "Exception", e.getClass().getName(),
                        "ExceptionMessage", e.getMessage(),
                        "URL", url,
                        "Function", "executeAdRequest"});
            }
        } catch (Exception e) {
            // Any other exception, such as a ClassCastException for a non-HTTP URL, is logged and
            // reported, but the interface is not told.
            RLog.e(e, "AdServer error");
            if (rhythmAdServerAPI.rhythmAdParameters != null && rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
                rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=executeAdRequest");
            }
        } finally {
            // Disconnect runs on every path once a connection exists; a failure here is reported
            // rather than thrown.
            try {
                if (con != null)
                    con.disconnect();
            } catch (Exception e) {
                RLog.e(e, "AdServer error");
                if (rhythmAdServerAPI.rhythmAdParameters != null && rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
                    rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=executeAdRequest");
                }
            }
        }
    }
}
