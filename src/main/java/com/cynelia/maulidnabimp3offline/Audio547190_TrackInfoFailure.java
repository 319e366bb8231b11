/*
 * Ends a failed track-info request on Audio547190 by removing the progress dialog and showing a
 * long toast; the stored info fields are not touched.
 */
package com.cynelia.maulidnabimp3offline;

import android.widget.Toast;

final class Audio547190_TrackInfoFailure implements Runnable {
    final Audio547190 outer;

    Audio547190_TrackInfoFailure(Audio547190 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio547190.Dialogs.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
