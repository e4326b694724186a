package com.brameno.ad.sdk.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaResponse {

    public boolean noAd = false;
    public boolean isDirect = false;
    // to hold mutiple ad file or media file
    public List<MediaItem> mediaList = new ArrayList<MediaItem>();
    public int totalDuration; // in ms
    private int currentIndex; // to keep track of current ad/media file being loaded
    private String selectedId = "-1";
    // JSON holding the raw XML responses
    public String xmlResponse;

    /**
     * Returns the item at currentIndex, or null when the index is outside the list, including when
     * the list is empty.
     */
    public final MediaItem getCurrentMedia() {
        return (currentIndex >= 0 && currentIndex < mediaList.size()) ? mediaList.get(currentIndex) : null;
    }
}
