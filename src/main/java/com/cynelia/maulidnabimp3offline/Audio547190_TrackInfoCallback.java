/*
 * Shows Audio547190's info dialog for one track once tag reading finishes. Artist, album and year
 * come from the TrackInfo, or are cleared when it is null; title and description always come from
 * the track.
 */
package com.cynelia.maulidnabimp3offline;

final class Audio547190_TrackInfoCallback
        implements TrackInfoListener {

    final Audio547190 outer;

    final AudioItem track;

    Audio547190_TrackInfoCallback(final Audio547190 owner, final AudioItem audioItem) {
        this.outer = owner;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(Audio547190.Dialogs.DIALOG_GETTING_TRACK_INFO);
        outer.resetTitleBlink();
        outer.trackInfoTitle = track.title;
        // A null result clears the three fields, so values from an earlier track never carry over.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared on this path, whatever trackInfo holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.showingTrackInfo = true;
        // Opened last, after every field is set, so the dialog shows this track's values.
        outer.showDialog(Audio547190.Dialogs.DIALOG_TRACK_INFO);
    }
}
