/*
 * Gives the tag and radio-status lookups one shape. A subclass's doInBackground builds the
 * listener call as a Runnable, and onPostExecute only runs it, so background code never calls the
 * listener itself. readTags and release are shared helpers that turn an opened
 * MediaMetadataRetriever into that call and free it.
 */
package com.cynelia.maulidnabimp3offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * A track-info lookup for one item, run off the main thread. The screens keep the running one so that
 * they can cancel it. The background work returns the listener call, which runs on the main thread
 * unless the task was cancelled first.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Runnable> {

    /** The item that every listener call reports back. */
    protected final AudioItem item;

    protected TrackInfoTask(AudioItem item) {
        this.item = item;
    }

    @Override
    protected final void onPostExecute(Runnable listenerCall) {
        // Every subclass's doInBackground must return a non-null Runnable, because it is run here
        // without a check.
        listenerCall.run();
    }

    /**
     * The listener call for the tags of the source that retriever has opened: onMetadata when it holds a
     * title, artist, album or year, else onError with ERROR_NO_TAGS. MediaMetadataRetriever has no key
     * for a tag version or a comment, so version and description are null. The retriever is released.
     */
    static Runnable readTags(final AudioItem item, final TrackTagsListener listener,
            MediaMetadataRetriever retriever, final long streamSize) {
        // The retriever is released before the returned Runnable runs, so the tags are copied into
        // final locals first.
        try {
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A track with any one of the four tags, e.g. only a year, still counts as tagged.
            if (artist == null && album == null && title == null && year == null) {
                return () -> listener.onError(item, TrackTagsListener.ERROR_NO_TAGS);
            }
            return () -> listener.onMetadata(item, null, artist, album, title, year, null, streamSize);
        } finally {
            release(retriever);
        }
    }

    /**
     * Catches the IOException that release declares, so callers in finally blocks and error paths
     * need no try of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
