/*
 * Turns a millisecond position into the m:ss or h:mm:ss text that the player bar shows.
 */
package com.cynelia.maulidnabimp3offline;

import java.util.Locale;

/** Writes a playback time for the player bar. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, with hours in front from one hour on: 0:00, 4:05, 1:02:03. */
    public static String format(int millis) {
        // Negative input counts as 0; e.g. 3723500 ms gives 3723 s, which is 1 hour, 2 minutes and
        // 3 seconds, so "1:02:03".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device's locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
