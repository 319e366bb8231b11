/*
 * Holds one track's cache entry as plain mutable fields. copy gives a detached snapshot, so a
 * reader keeps stable values while the cache goes on writing its own instance.
 */
package com.cynelia.maulidnabimp3offline;

/** What the download cache knows about one track: its state, whether its file is downloaded, where, and the position. */
public class CacheItem {

    /** The state of a track in the cache, as the cache service and the screens set it. */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public CacheState status = CacheState.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    /** An item the cache does not hold: state NONE, not downloaded, no file. */
    public static CacheItem empty() {
        // A new instance on every call, so a caller may change it without touching any other item.
        return new CacheItem();
    }

    /** A copy that a caller can read while the cache goes on changing. */
    CacheItem copy() {
        // Copies field by field; the path String is immutable, so sharing the reference is enough.
        CacheItem item = new CacheItem();
        item.status = status;
        item.downloaded = downloaded;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
