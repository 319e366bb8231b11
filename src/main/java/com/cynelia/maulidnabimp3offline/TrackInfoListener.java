package com.cynelia.maulidnabimp3offline;

/** Receives a track's tags. */
public interface TrackInfoListener {

    /** trackInfo may be null. */
    void onTrackInfo(TrackInfo trackInfo);
}
