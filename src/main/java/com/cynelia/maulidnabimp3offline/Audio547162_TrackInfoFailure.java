package com.cynelia.maulidnabimp3offline;

import android.widget.Toast;

/**
 * Ends a failed track-info request on Audio547162: the progress dialog goes and a long toast
 * reports the failure, while the info fields are left unchanged.
 */
final class Audio547162_TrackInfoFailure
    implements Runnable
{

    Audio547162_TrackInfoFailure(Audio547162 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // This removes the progress dialog and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio547162 outer;
}
