// Placeholder until issue 4; replaced by the real service. It holds only what the playlist model needs to compile.
package com.cynelia.maulidnabimp3offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
