package com.cynelia.maulidnabimp3offline;

/** Receives, on the main thread, the tags that AssetTagsTask or RemoteTagsTask read from a track. */
public interface TrackTagsListener {

    /** The source could not be opened or is no media the retriever knows. */
    int ERROR_UNREADABLE = 1;

    /** The source opened but holds no title, artist, album or year. */
    int ERROR_NO_TAGS = 2;

    /**
     * Any tag may be null when the track lacks it. version and description are always null (the
     * retriever reads neither); streamSize is the source's length in bytes, or -1 when unknown.
     */
    void onMetadata(AudioItem item, String version, String artist, String album, String title, String year,
            String description, long streamSize);

    /** errorCode is ERROR_UNREADABLE or ERROR_NO_TAGS. */
    void onError(AudioItem item, int errorCode);
}
