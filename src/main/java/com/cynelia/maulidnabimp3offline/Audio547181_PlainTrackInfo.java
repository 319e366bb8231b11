/*
 * Fills Audio547181's track-info fields from the item alone, clearing artist, album, year and
 * Shoutcast text, then stops the blinking, swaps the progress dialog for the info dialog and marks
 * info as showing.
 */
package com.cynelia.maulidnabimp3offline;

final class Audio547181_PlainTrackInfo
        implements Runnable {

    final Audio547181 outer;

    final AudioItem track;

    Audio547181_PlainTrackInfo(final Audio547181 owner, final AudioItem audioItem) {
        this.outer = owner;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio547181.PROGRESS_DIALOG_ID);
        outer.stopBlinking();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        // The flag is set before showDialog, so the screen treats info as showing once the dialog
        // opens.
        outer.trackInfoShowing = true;
        outer.showDialog(Audio547181.TRACKINFO_DIALOG_ID);
    }
}
