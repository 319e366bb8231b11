package com.cynelia.maulidnabimp3offline;

import android.widget.Toast;

final class Audio547190$19 implements Runnable {
    final Audio547190 this$0;

    Audio547190$19(Audio547190 audio547190) {
        this.this$0 = audio547190;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
