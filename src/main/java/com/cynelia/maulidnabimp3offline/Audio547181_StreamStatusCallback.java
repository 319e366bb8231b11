/*
 * Routes stream status reports for one track to Audio547181: metadata goes to showTrackInfo, and
 * the error text of codes -1 and -3 is left in lastBadHtml.
 */
package com.cynelia.maulidnabimp3offline;

/**
 * Track callback bound to one item; metadata is shown against that item rather than whichever item
 * is current.
 */
final class Audio547181_StreamStatusCallback
        implements RadioStatusTask.TrackCallback {

    final Audio547181 outer;

    final AudioItem track;

    Audio547181_StreamStatusCallback(final Audio547181 owner, final AudioItem audioItem) {
        this.outer = owner;
        this.track = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata) {
        outer.showTrackInfo(track, shoutcastmetadata);
    }

    @Override
    public final void onError(final String line, int code) {
        // Only codes -3 and -1 keep the line in lastBadHtml; any other code is dropped.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = line;
        }
    }
}
