/*
 * Opens an asset's slice of its file in a MediaMetadataRetriever on the background thread, closes
 * the asset's descriptor whatever happens, and hands the retriever to the shared readTags step. A
 * source it cannot open becomes an ERROR_UNREADABLE report to the listener for this item.
 */
package com.cynelia.maulidnabimp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an asset track; execute it with the asset's descriptor, which it closes. */
public class AssetTagsTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackTagsListener listener;

    public AssetTagsTask(AudioItem item, TrackTagsListener listener) {
        super(item);
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to execute is read; any others are ignored.
        AssetFileDescriptor file = files[0];
        // The length is read before the descriptor is closed in finally, because readTags still
        // needs it afterwards.
        long length = file.getLength();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length restrict the retriever to the asset's own bytes within the shared
            // file descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), length);
        } catch (RuntimeException e) {
            // On failure readTags never receives the retriever, so it is released here.
            release(retriever);
            // The listener is not called on this thread; the returned Runnable carries the call.
            return () -> listener.onError(item, TrackTagsListener.ERROR_UNREADABLE);
        } finally {
            // The retriever keeps its own copy of the descriptor once setDataSource returns.
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(item, listener, retriever, length);
    }
}
