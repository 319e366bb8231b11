/*
 * Ends a failed track-info request on Audio547181 by removing the progress dialog and showing a
 * long toast; the stored info fields are not touched.
 */
package com.cynelia.maulidnabimp3offline;

import android.widget.Toast;

final class Audio547181_TrackInfoFailure implements Runnable {
    final Audio547181 outer;

    Audio547181_TrackInfoFailure(Audio547181 audio547181) {
        this.outer = audio547181;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio547181.PROGRESS_DIALOG_ID);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
