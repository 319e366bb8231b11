/*
 * Binds Audio547162's stream status reports to one track: metadata goes to showTrackInfo for that
 * track, and errors with codes -1 and -3 leave their text in the screen's lastBadHtml.
 */
package com.cynelia.maulidnabimp3offline;

final class Audio547162_StreamStatusCallback
    implements RadioStatusTask.TrackCallback
{

    Audio547162_StreamStatusCallback(Audio547162 activity, AudioItem item)
    {
        outer = activity;
        track = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata stats)
    {
        // The bound track is passed, not whatever track is current, so late metadata is shown
        // against the track it was requested for.
        outer.showTrackInfo(track, stats);
    }

    @Override
    public final void onError(String line, int code)
    {
        // Only codes -1 and -3 keep the returned text in lastBadHtml. Every other code is ignored.
        switch(code)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = line;
            break;

        // Listing -2, 0 and 1 here changes nothing; they take the same no-op path as every other
        // code.
        case -2: 
        case 0:
        case 1:
        default:
            break;
        }
    }

    final Audio547162 outer;
    final AudioItem track;
}
