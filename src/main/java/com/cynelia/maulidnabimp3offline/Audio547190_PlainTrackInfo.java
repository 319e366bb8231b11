/*
 * Fills Audio547190's track-info fields from the item alone, clearing artist, album, year and
 * Shoutcast text, then resets the title blink and swaps the progress dialog for the info dialog.
 */
package com.cynelia.maulidnabimp3offline;

final class Audio547190_PlainTrackInfo
        implements Runnable {

    final Audio547190 outer;

    final AudioItem track;

    Audio547190_PlainTrackInfo(final Audio547190 owner, final AudioItem audioItem) {
        this.outer = owner;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio547190.Dialogs.DIALOG_GETTING_TRACK_INFO);
        outer.resetTitleBlink();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        // The flag is set before showDialog, so the screen treats info as showing once the dialog
        // opens.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio547190.Dialogs.DIALOG_TRACK_INFO);
    }
}
