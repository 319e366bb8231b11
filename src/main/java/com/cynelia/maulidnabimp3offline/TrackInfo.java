/*
 * A plain mutable holder for three tags, set and read field by field.
 */
package com.cynelia.maulidnabimp3offline;

/** A track's tags; each is null when the track lacks it. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
