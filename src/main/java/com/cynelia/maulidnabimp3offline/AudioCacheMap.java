/*
 * Keeps per-track cache state and saves it to a file. Every setter goes through change(), which
 * creates a missing item, updates it under the map's lock and then reports to the StatusListener;
 * readers return plain values or copies, so no caller holds a live item. load and save move the
 * whole map to and from a private file, checking a CacheTask between items so either can stop
 * early. mergeFrom folds another map in, deleting downloaded files that lose out and telling the
 * MapListener. The download directory is one static value shared by every map.
 */
package com.cynelia.maulidnabimp3offline;

import android.content.Context;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The download cache of one cache file: a CacheItem for each track, keyed by the track's URI. One map is shared by the
 * service's main thread and the loader, saver and updater threads, so each access holds the map's lock; listeners
 * are called outside it.
 * <p>
 * A cache file lives in the app's files under its bare name. It holds the number of items, then for each item its
 * key, state name, downloaded flag, file path and progress, as DataOutputStream writes them.
 */
public class AudioCacheMap {

    /** Told when the map has deleted a file, and whether it is gone. */
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A map with no items and no listeners; it stands for "no map" and is never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Static, so every map, including EMPTY, resolves paths against the same folder once the
     * service has set it.
     */
    private static volatile String directory;

    /**
     * Both listeners are volatile, so a listener swapped on one thread is seen by the threads that
     * report changes.
     */
    public volatile MapListener mapListener;
    public volatile AudioCacheApi.StatusListener statusListener;

    /**
     * Insertion order is kept, so save writes items in the order they were first added or loaded,
     * and load rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(@Nullable MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** Sets the folder that downloads go to; AudioCacheService sets it when it is created. */
    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The file a download of key is written to, where it then stays: in the cache directory, named after the key's
     * hash and the file name that the URL gives.
     */
    public String getTempPath(String key) {
        // The key's hash is printed as eight zero-padded hex digits. For example, a hashCode of
        // 255 gives "000000ff_" followed by the file name URLUtil guesses from the URL; a negative
        // hash prints its two's-complement digits.
        String name = String.format(Locale.US, "%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(directory, name).getAbsolutePath();
    }

    public synchronized boolean hasItem(@Nullable String key) {
        return key != null && items.containsKey(key);
    }

    /** The item is downloaded and has a file path. */
    public synchronized boolean contains(@Nullable String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Both are needed: an item flagged downloaded but with an empty path does not count as
        // cached.
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    /** A copy of the item, or an empty item when the map does not hold key. */
    public synchronized CacheItem getItem(@Nullable String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The copy keeps callers from changing the map's item outside the lock; a null or unknown
        // key gets a fresh empty item.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(@Nullable String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A null or unknown key reads as NONE, the same as an item whose state was reset.
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public synchronized String getPath(@Nullable String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.filePath : "";
    }

    // Each setter adds the item when the map does not hold it yet. A change, and a new item, is reported to the
    // status listener with the item's state.

    public void setState(@Nullable String key, @Nullable CacheItem.CacheState state) {
        // A null state is stored as NONE, so status is never null.
        final CacheItem.CacheState newState = state != null ? state : CacheItem.CacheState.NONE;
        change(key, item -> {
            boolean changed = item.status != newState;
            item.status = newState;
            return changed;
        });
    }

    public void setDownloadedFlag(@Nullable String key, boolean downloaded) {
        change(key, item -> {
            boolean changed = item.downloaded != downloaded;
            item.downloaded = downloaded;
            return changed;
        });
    }

    public void setPath(@Nullable String key, @Nullable String path) {
        // A null path is stored as "", so filePath is never null and the equals test below and
        // contains() need no null check.
        final String newPath = path != null ? path : "";
        change(key, item -> {
            boolean changed = !item.filePath.equals(newPath);
            item.filePath = newPath;
            return changed;
        });
    }

    public void setProgress(@Nullable String key, int progress) {
        change(key, item -> {
            boolean changed = item.progress != progress;
            item.progress = progress;
            return changed;
        });
    }

    private interface Change {
        /** Changes the item; returns whether anything changed. */
        boolean applyTo(CacheItem item);
    }

    private void change(String key, Change change) {
        // A null key is ignored entirely: nothing is added and nothing is reported.
        if (key == null) {
            return;
        }
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(key);
            // Creating the item counts as a change even when the value set equals the new item's
            // default, so every new key is reported once.
            changed = item == null;
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            changed |= change.applyTo(item);
            // The state is read inside the lock, so the report gives the item's state right after
            // this change.
            state = item.status;
        }
        // The listener is read once into a local, so a concurrent swap between the null check and
        // the call cannot cause a null call.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes the items of other into this map. Where both hold a key, other's item wins, but keeps this map's
     * downloaded file when it has none of its own. A downloaded file of this map that the merged item no longer uses
     * is deleted, and the MapListener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Other's items are copied under other's lock, and that lock is released before this map's
        // lock is taken, so the two locks are never held together.
        Map<String, CacheItem> theirs = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        Map<String, String> unusedFiles = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                // Cases for a key this map has downloaded: if other's item is not downloaded, it
                // takes over this map's file; if both are downloaded under different paths,
                // other's path wins and this map's file is queued for deletion. Keys only this map
                // holds are kept.
                if (mine != null && mine.downloaded) {
                    if (!item.downloaded) {
                        item.downloaded = true;
                        item.filePath = mine.filePath;
                    } else if (!mine.filePath.equals(item.filePath)) {
                        unusedFiles.put(entry.getKey(), mine.filePath);
                    }
                }
                items.put(entry.getKey(), item);
            }
        }
        // Files are deleted and the listener called after the lock is released, so slow disk work
        // and listener code never block other users of the map.
        for (Map.Entry<String, String> unused : unusedFiles.entrySet()) {
            File file = new File(unused.getValue());
            // A file that is already gone counts as deleted.
            boolean deleted = !file.exists() || file.delete();
            MapListener listener = mapListener;
            if (listener != null) {
                listener.onFileDeleted(unused.getKey(), unused.getValue(), deleted);
            }
        }
    }

    /**
     * Reads the cache file filename into this map. A missing file throws FileNotFoundException, a damaged one
     * IOException. When cacheTask is cancelled the read stops and returns, leaving the map part-filled.
     */
    public void load(Context context, String filename, CacheTask cacheTask) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The count comes first; if it is zero or negative, the loop reads no items.
            int count = in.readInt();
            // Cancellation is checked before each item, so a cancelled load keeps the items read
            // so far.
            for (int index = 0; index < count && !cacheTask.isCancelled(); index++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    // An unknown state name is turned into an IOException, so callers meet only
                    // one error type for a damaged file.
                    item.status = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache state in " + filename, e);
                }
                item.downloaded = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
                // Each item is added under the lock on its own, so readers may see a partly loaded
                // map, and a key already present is replaced.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        }
    }

    /**
     * Writes this map to the cache file filename. It writes a temporary file and renames it at the end, so a
     * cancelled or failed save leaves the old file as it was. One save at a time writes, so two saves of the same
     * file do not mix.
     */
    public void save(Context context, String filename, CacheTask cacheTask) throws IOException {
        File file = context.getFileStreamPath(filename);
        File temporary = new File(file.getPath() + ".tmp");
        // The class-wide lock makes saves of every map take turns, so two saves never share the
        // temporary file.
        synchronized (AudioCacheMap.class) {
            List<String> keys;
            List<CacheItem> values = new ArrayList<>();
            // The items are copied under the map's lock and written after it is released, so
            // setters are not blocked while the file is written.
            synchronized (this) {
                keys = new ArrayList<>(items.keySet());
                for (CacheItem item : items.values()) {
                    values.add(item.copy());
                }
            }
            boolean written = false;
            try (DataOutputStream out
                         = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
                out.writeInt(keys.size());
                for (int index = 0; index < keys.size(); index++) {
                    if (cacheTask.isCancelled()) {
                        // A cancelled save returns without an exception; written stays false, so
                        // the temporary file is deleted and the old cache file stays. Callers tell
                        // this case apart through cacheTask.isCancelled().
                        return;
                    }
                    CacheItem item = values.get(index);
                    out.writeUTF(keys.get(index));
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.filePath);
                    out.writeInt(item.progress);
                }
                written = true;
            } finally {
                // This also runs when a write throws, so a half-written temporary file is never
                // left behind.
                if (!written) {
                    temporary.delete();
                }
            }
            // The old file is replaced only here, once the whole map is written.
            if (!temporary.renameTo(file)) {
                temporary.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }
}
