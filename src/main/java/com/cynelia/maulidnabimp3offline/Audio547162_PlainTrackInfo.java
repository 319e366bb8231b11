/*
 * Fills Audio547162's track-info fields from the item alone and shows the info dialog, after
 * removing the progress dialog and resetting the blink. It is the Runnable counterpart of the info
 * callback, used when no tags are read.
 */
package com.cynelia.maulidnabimp3offline;

final class Audio547162_PlainTrackInfo
    implements Runnable
{

    Audio547162_PlainTrackInfo(Audio547162 activity, AudioItem item)
    {
        outer = activity;
        track = item;
    }

    @Override
    public final void run()
    {
        // This is the fallback when no track info is fetched. Only the title and description come
        // from the track; the other fields are cleared.
        outer.removeDialog(3);
        outer.resetBlink();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        // The flag is set before showDialog, so the dialog and the rest of the screen see info as
        // showing from the moment it opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio547162 outer;
    final AudioItem track;
}
