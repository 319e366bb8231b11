/*
 * Decides from the file system alone whether the cache can be used. The directory path comes from
 * AudioCacheMap.EMPTY and is read afresh on every check, so each answer follows the directory's
 * current state and permissions.
 */
package com.cynelia.maulidnabimp3offline;

import java.io.File;

/** Whether the download cache can be used now. It rests on the cache directory that AudioCacheService sets up. */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** The cache is on while its directory is known and files can be written there (or it can be made). */
    public static boolean isEnabled() {
        File directory = directory();
        if (directory == null) {
            return false;
        }
        File parent = directory.getParentFile();
        // An existing directory must be writable. A missing one counts when its parent is
        // writable, so it can still be created: with /a/cache absent and /a writable the answer is
        // true.
        return directory.isDirectory() ? directory.canWrite() : parent != null && parent.canWrite();
    }

    /** Downloaded files are kept, and trusted, while the cache directory can be read. */
    public static boolean shouldKeepFiles() {
        File directory = directory();
        return directory != null && directory.canRead();
    }

    /** Queued downloads are started again while the cache is on. */
    public static boolean shouldDownloadQueued() {
        return isEnabled();
    }

    /**
     * Null when no path is set, which turns every check here off.
     */
    private static File directory() {
        String path = AudioCacheMap.EMPTY.getDirectory();
        return path != null ? new File(path) : null;
    }
}
