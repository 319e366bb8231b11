/*
 * Reads a remote track's tags on an AsyncTask worker. doInBackground opens the URL in a
 * MediaMetadataRetriever; if that throws, it releases the retriever and returns an
 * ERROR_UNREADABLE call. Otherwise it hands the open retriever to readTags, which builds the call
 * and releases the retriever.
 */
package com.cynelia.maulidnabimp3offline;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a remote track; execute it with the track's URL. */
public class RemoteTagsTask extends TrackInfoTask<String> {

    private final TrackTagsListener listener;

    public RemoteTagsTask(AudioItem item, TrackTagsListener listener) {
        super(item);
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Opening fails with a RuntimeException when the URL cannot be read or holds no media
            // the retriever knows.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // The retriever is released here because readTags, which would otherwise release it,
            // is not reached on this path.
            release(retriever);
            return () -> listener.onError(item, TrackTagsListener.ERROR_UNREADABLE);
        }
        // The remote file's length is not known here, so streamSize is -1.
        return readTags(item, listener, retriever, -1);
    }
}
