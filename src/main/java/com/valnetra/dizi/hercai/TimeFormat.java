/*
 * Formats a playback position given in milliseconds as clock text.
 */
package com.valnetra.dizi.hercai;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    static String format(long millis) {
        // Negative input clamps to 0 and gives "0:00". 3,725,000 ms is 3725 s, so hours is 1 and
        // the result is "1:02:05"; 125,000 ms gives "2:05".
        long seconds = Math.max(millis, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
