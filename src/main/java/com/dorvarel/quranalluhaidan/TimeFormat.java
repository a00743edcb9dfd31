/*
 * Turns milliseconds into a player's clock text, counting negative input as zero and dropping
 * partial seconds.
 */
package com.dorvarel.quranalluhaidan;

import java.util.Locale;

/**
 * Playback positions as players write them: "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormat {

    private TimeFormat() {}

    static String format(int millis) {
        // 3723000 ms is 3723 s, giving 1:02:03; 59999 ms is 59 s, giving 0:59. Locale.US keeps the
        // digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
