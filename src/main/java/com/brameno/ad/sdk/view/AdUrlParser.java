/*
 * Static helpers that read ad bridge URLs with android.net.Uri. The host names an AdEventType, the
 * query carries parameters, and buildQueryString writes a map back into query form. No state is
 * shared; each call parses its own string.
 */
package com.brameno.ad.sdk.view;

import android.net.Uri;

import java.util.HashMap;
import java.util.Set;

import com.brameno.ad.sdk.util.DeviceUtils;

public final class AdUrlParser {
    public static enum AdEventType {
        onAdLoaded,
        onAdLog,
        onAdPaused,
        onAdPlaying,
        onAdError,
        onAdUserAcceptInvitation,
        onAdUserClose,
        onAdSkippableStateChange,
        onAdExpandedChange,
        onAdSizeChange,
        onAdDurationChange,
        onAdRemainingTimeChange,
        onAdClickThru,
        onAdVideoStart,
        onAdVideoFirstQuartile,
        onAdVideoMidpoint,
        onAdVideoThirdQuartile,
        onAdVideoComplete,
        onAdStarted,
        onAdStopped,
        onAdSkipped,
        onAdImpression,
        onAdExtVibrate,
        clickSkip,
        createTimer,
        onAdExtCountDownTimerVisible,
        onAdExtMapURLRequest,
        onAdExtUnMapURLRequest,
        onDeviceBackButtonPressed,
        onAdExtTapToSMS,
        onAdExtFireTrackingUrl,
        open,
        close,
        useCustomClose,
        expand,
        AdExpanded,
        AdUnExpanded,
        AdClosed,
        resize,
        playVideo,
        setOrientationProperties,
        available;
    }

    /**
     * Matches names exactly and case-sensitively; an unknown name (IllegalArgumentException) and
     * null (NullPointerException) both give null.
     */
    private static AdEventType toAdEvent(String rawEvent) {
        try {
            return Enum.valueOf(AdEventType.class, rawEvent);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public static AdEventType parseEventFromUrl(String requestUrl) {
        Uri openUrl = Uri.parse(requestUrl);
        String scheme = openUrl.getScheme();
        String host = openUrl.getHost();
        if (scheme == null || host == null) {
            return null;
        }
        return toAdEvent(host);
    }

    /**
     * Uri.getQueryParameter decodes the value, returns null for an absent key, and throws
     * UnsupportedOperationException for a non-hierarchical URI such as mailto:a.
     */
    public static String getQueryParam(String requestUrl, String paramKey) {
        return Uri.parse(requestUrl).getQueryParameter(paramKey);
    }

    /**
     * Pairs follow HashMap iteration order, so {a=1, b=2} gives ?a=1&b=2 or ?b=2&a=1. Keys and
     * values are appended without encoding, a null value becomes the text null, and an empty map
     * gives an empty string.
     */
    public static String buildQueryString(HashMap<String, String> params) {
        StringBuilder sbQueryString = new StringBuilder();
        Set<String> keyset = params.keySet();
        int count = 0;
        for (String key : keyset) {
            if (count == 0) {
                sbQueryString.append("?");
            }
            count++;
            String value = params.get(key);
            sbQueryString.append(key);
            sbQueryString.append("=");
            sbQueryString.append(value);
            if (count != params.size()) {
                sbQueryString.append("&");
            }
        }
        return sbQueryString.toString();
    }

    /**
     * Returns an empty string rather than null when there is no scheme; getHost does the same for
     * the host.
     */
    public static String getScheme(String requestUrl) {
        String scheme = "";
        Uri openUrl = Uri.parse(requestUrl);
        if (openUrl.getScheme() != null) {
            scheme = openUrl.getScheme();
        }
        return scheme;
    }

    public static String getHost(String requestUrl) {
        String host = "";
        Uri openUrl = Uri.parse(requestUrl);
        if (openUrl.getHost() != null) {
            host = openUrl.getHost();
        }
        return host;
    }

    /**
     * A blank URL gives an empty map; a repeated key keeps only its first value, as
     * getQueryParameter returns.
     */
    public static HashMap<String, String> parseQueryParams(String requestUrl) {
        HashMap<String, String> params = new HashMap();
        if (!DeviceUtils.isBlank(requestUrl)) {
            Uri openUrl = Uri.parse(requestUrl);
            for (String key : openUrl.getQueryParameterNames()) {
                params.put(key, openUrl.getQueryParameter(key));
            }
        }
        return params;
    }
}
