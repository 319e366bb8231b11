/*
 * Holds no stored settings: getPlayerType ignores its context and always returns STREAM, so every
 * screen plays by streaming.
 */
package com.cynelia.maulidnabimp3offline;

import android.content.Context;

/** The listener's settings for the audio screens. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** How the screens play their tracks: streaming, the one player type the app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
