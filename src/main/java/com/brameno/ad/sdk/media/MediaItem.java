package com.brameno.ad.sdk.media;

public abstract class MediaItem {

    /**
     * An id for a media item defined inside the ad response or our own logic
     */
    private final String mediaId;

    /**
     * Type of the media
     */
    private final String mediaType;

    /**
     * Media duration in milliseconds
     */
    public final int duration;

    /**
     * The duration is stored in milliseconds as given, with no range check.
     */
    public MediaItem(String mediaId, String mediaType, int durationMs) {
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.duration = durationMs;
    }
}
