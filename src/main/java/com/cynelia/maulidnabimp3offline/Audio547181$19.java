package com.cynelia.maulidnabimp3offline;

import android.widget.Toast;

final class Audio547181$19 implements Runnable {
    final Audio547181 this$0;

    Audio547181$19(Audio547181 audio547181) {
        this.this$0 = audio547181;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
