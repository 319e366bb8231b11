/*
 * Shows Audio547162's info dialog for one track once tag reading finishes. It removes the progress
 * dialog, fills the shared trackInfo fields from the track and from the TrackInfo when there is
 * one, and then opens dialog 2.
 */
package com.cynelia.maulidnabimp3offline;

final class Audio547162_TrackInfoCallback
    implements TrackInfoListener
{

    Audio547162_TrackInfoCallback(Audio547162 activity, AudioItem item)
    {
        outer = activity;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The progress dialog (3) is removed before the info dialog (2) is prepared and shown.
        outer.removeDialog(3);
        // The blink is reset on success as well, so it ends however the request finishes.
        outer.resetBlink();
        outer.trackInfoTitle = track.title;
        // A null result clears artist, album and year, so values from an earlier track never carry
        // over.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, so text from an earlier stream never
        // shows with file tags.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.showingTrackInfo = true;
        // The dialog opens only after every field is set, so it is built from this track's values.
        outer.showDialog(2);
    }

    final Audio547162 outer;
    final AudioItem track;
}
