package com.brameno.ad.sdk;

/**
 * The events an ad reports to the app's listener; name() is sent as the event name.
 */
public enum RhythmEvent {
    AdClickThru,
    AdClosed,
    AdClosedLandingPage,
    AdDurationChange,
    AdError,
    AdExpanded,
    AdImpression,
    AdLoaded,
    AdOpenedExternalApp,
    AdOpenedLandingPage,
    AdPaused,
    AdPlaying,
    AdRemainingTimeChange,
    AdSkippableStateChange,
    AdSkippableStateReturn,
    AdSkipped,
    AdStarted,
    AdStopped,
    AdUnExpanded,
    AdUserClose,
    AdVideoComplete,
    AdVideoFirstQuartile,
    AdVideoMidpoint,
    AdVideoStart,
    AdVideoThirdQuartile,
    DeviceBackButtonPressed
}
