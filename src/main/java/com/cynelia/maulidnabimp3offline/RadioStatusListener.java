package com.cynelia.maulidnabimp3offline;

/**
 * Receives, on the main thread, what RadioStatusTask found at a live stream's server. In every call,
 * item is the item the task was made for, and streamUrl is the stream URL whose server was asked.
 */
public interface RadioStatusListener {

    /**
     * A SHOUTcast server: rawData is its 7.html status line, and defaultShoutcastId the stream that
     * line describes.
     */
    void onParsed(AudioItem item, String rawData, int defaultShoutcastId, ShoutcastMetadata metadata);

    /** An Icecast server: the stream's artist, title and server description, each null when unset. */
    void onIcecast(AudioItem item, String streamUrl, String artist, String title, String description);

    /** The server answered, but with neither a SHOUTcast nor an Icecast status. */
    void onNotDetected(AudioItem item, String streamUrl, String errorMessage);

    /** The server could not be reached or read. */
    void onError(AudioItem item, String message);
}
