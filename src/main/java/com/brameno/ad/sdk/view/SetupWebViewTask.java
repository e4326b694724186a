/*
 * Rebuilds the ad's view tree around a new fullscreen WebView. It clears the ad's children,
 * creates and tags the WebView, records its default user agent and the template URL, and sizes the
 * WebView and its container to fill the parent on black. It then adds the ad container and keeps
 * the WebView hidden. Last, it registers the ad's JavaScript interface for page scripts.
 */
package com.brameno.ad.sdk.view;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.ExtraKeys;

final class SetupWebViewTask implements Runnable {
    final RhythmVideoAdInternal ad;

    SetupWebViewTask(RhythmVideoAdInternal ad) {
        this.ad = ad;
    }

    public final void run() {
        this.ad.removeAllViews();
        this.ad.webView = new FullscreenWebView(this.ad.context);
        this.ad.webView.setTag(ExtraKeys.adWebViewKey);
        WebSettings settings = this.ad.webView.getSettings();
        // The default user agent is saved here; WebViewLoadTask later applies this saved string
        // back onto the settings.
        this.ad.userAgent = settings.getUserAgentString();
        this.ad.vpaidTemplateUrl = AdSettings.vpaidTemplateUrl;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.ad.webView.setLayoutParams(params);
        this.ad.webView.container.setLayoutParams(params);
        this.ad.webView.setBackgroundColor(Color.BLACK);
        this.ad.webView.container.setBackgroundColor(Color.BLACK);
        this.ad.addView(this.ad.createAdContainer());
        this.ad.webView.setBackgroundColor(Color.BLACK);
        // Stays GONE until WebViewLoadTask makes it visible to load the template.
        this.ad.webView.setVisibility(View.GONE);
        // Page scripts reach the ad through the object named rnmdBridgeCalls.
        this.ad.webView.addJavascriptInterface(this.ad.new WebAppInterface(this.ad.context), "rnmdBridgeCalls");
    }
}
