package com.cynelia.maulidnabimp3offline;

/**
 * Track callback bound to one item; metadata is shown against that item rather than whichever item
 * is current.
 */
final class Audio547190$16
        implements RadioStatusTask.TrackCallback {

    final Audio547190 this$0;

    final AudioItem val$item;

    Audio547190$16(final Audio547190 owner, final AudioItem audioItem) {
        this.this$0 = owner;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata) {
        this$0.showTrackInfo(val$item, shoutcastmetadata);
    }

    @Override
    public final void onError(final String line, int code) {
        // Only codes -3 and -1 keep the line in lastBadHtml; any other code is dropped.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = line;
        }
    }
}
