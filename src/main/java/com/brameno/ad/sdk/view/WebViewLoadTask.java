/*
 * Prepares the ad's WebView and loads the VPAID template into it. It resets the WebView, flags a
 * pending template load, makes it visible, clears history and cache, and installs the page client
 * and a chrome client. It then applies scripting and playback settings and loads the template URL
 * under a timeout. The chrome client grants only protected-media permission requests and passes
 * fullscreen custom views to the WebView.
 */
package com.brameno.ad.sdk.view;

import android.os.Build;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.List;

import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdError;
import com.brameno.ad.sdk.util.DeviceUtils;

public final class WebViewLoadTask implements Runnable {
    final RhythmVideoAdInternal ad;

    public WebViewLoadTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        this.ad.resetWebView();
        this.ad.templateLoadPending = true;
        this.ad.webView.setVisibility(View.VISIBLE);
        this.ad.webView.clearHistory();
        this.ad.webView.clearCache(true);
        this.ad.webView.setWebViewClient(this.ad.new PageClient());
        this.ad.webView.setWebChromeClient(new WebChromeClient() {
            public final void onPermissionRequest(PermissionRequest request) {
                // Only protected-media IDs are granted. A request for the camera alone leaves the
                // list empty and is denied, while a mixed request is granted just its
                // protected-media part.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    List<String> granted = new ArrayList<String>();
                    String[] resources = request.getResources();
                    if (resources != null) {
                        for (String resource : resources) {
                            if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
                                granted.add(resource);
                            }
                        }
                    }

                    if (granted.isEmpty()) {
                        request.deny();
                    } else {
                        request.grant(granted.toArray(new String[granted.size()]));
                    }
                }

            }

            public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // Fullscreen content from the page is shown and later hidden by the ad's WebView
                // itself.
                WebViewLoadTask.this.ad.webView.showCustomView(view, callback);
            }

            public final void onHideCustomView() {
                WebViewLoadTask.this.ad.webView.hideCustomView();
            }
        });
        this.ad.webView.setHorizontalScrollBarEnabled(false);
        this.ad.webView.setVerticalScrollBarEnabled(false);
        WebSettings settings = this.ad.webView.getSettings();
        settings.setNeedInitialFocus(false);
        // Applies the user agent saved on the ad, which SetupWebViewTask records from the
        // WebView's defaults.
        settings.setUserAgentString(this.ad.userAgent);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        DeviceUtils.disableWebDebugging();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets the template start media without a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        // A non-blank override replaces the template URL recorded at setup; a whitespace-only
        // override is ignored.
        if (AdSettings.vpaidTemplateUrlOverride != null && AdSettings.vpaidTemplateUrlOverride.trim().length() > 0) {
            this.ad.vpaidTemplateUrl = AdSettings.vpaidTemplateUrlOverride;
        }


        // With a blank template URL nothing loads and no timeout is scheduled.
        if (!DeviceUtils.isBlank(this.ad.vpaidTemplateUrl)) {
            this.ad.webView.loadUrl(this.ad.vpaidTemplateUrl);
            this.ad.timeoutActive = true;
            // A missing key makes parseDouble throw NullPointerException, and a non-numeric value
            // throws NumberFormatException.
            double timeoutMillis = Double.parseDouble(this.ad.settingsMap.get("vpaidTimeoutSeconds"));
            this.ad.scheduleTemplateTimeout(timeoutMillis, AdError.VPAID_TEMPLATE_TIMEOUT_ERROR.toString());
        }

    }

}
