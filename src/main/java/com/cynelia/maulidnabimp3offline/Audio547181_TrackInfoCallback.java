/*
 * Shows Audio547181's info dialog for one track once tag reading finishes. Artist, album and year
 * come from the TrackInfo, or are cleared when it is null; title and description always come from
 * the track.
 */
package com.cynelia.maulidnabimp3offline;

final class Audio547181_TrackInfoCallback
        implements TrackInfoListener {

    final Audio547181 outer;

    final AudioItem track;

    Audio547181_TrackInfoCallback(final Audio547181 owner, final AudioItem audioItem) {
        this.outer = owner;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(Audio547181.PROGRESS_DIALOG_ID);
        outer.stopBlinking();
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
        outer.trackInfoShowing = true;
        // Opened last, after every field is set, so the dialog shows this track's values.
        outer.showDialog(Audio547181.TRACKINFO_DIALOG_ID);
    }
}
