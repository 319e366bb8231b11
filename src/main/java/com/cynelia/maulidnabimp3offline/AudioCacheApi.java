/*
 * Declares the callback through which cache clients hear of per-item state changes.
 */
package com.cynelia.maulidnabimp3offline;

/** The download cache as its clients know it (AudioCacheService). */
public interface AudioCacheApi {

    /** Told of each change to an item of the cache, with the item's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
